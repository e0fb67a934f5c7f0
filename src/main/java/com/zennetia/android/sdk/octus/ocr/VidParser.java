/*
 * Reads a vehicle or voter ID barcode decoded as plain text lines into the shared OctusResult.
 * parseFields splits the text into lines and picks a layout by line count and content. It copies
 * name, date of birth, gender and address into the result, and passes it on through applyWatermark
 * and markQrDone only when both an address and a document number are present. parseText is the
 * entry point and wraps parseFields so that any exception from short or malformed input is printed
 * and swallowed, which leaves no callback but possibly a partly updated result. As in the licence
 * parser, the callback must be an IdScanDetector.
 */
package com.zennetia.android.sdk.octus.ocr;

import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

public class VidParser {

    public IdScanDetector detector;
    public ResultCallback callback;
    public OctusResult octusResult;

    /**
     * Kept between calls and 0 on a new instance, so input that matches neither layout rule reuses
     * the previous layout.
     */
    public int layoutType;


    public VidParser(IdScanDetector idScanDetector,OctusResult result,ResultCallback resultCallback) {
        detector = idScanDetector;
        callback=resultCallback;
        octusResult =result;
    }

public final void parseFields(String barcodeValue,String parsedId){
    // Lines are split on either CRLF or LF, so both line-ending styles give the same fields.
    String[] dataField=barcodeValue.split("\\r\\n|\\n");
    // Five or more lines select layout 0. Otherwise layout 1 is chosen when the second line
    // contains "MALE" (which also matches "FEMALE") or when there are fewer than four lines.
    if(dataField.length>=5) {
        layoutType = 0;
    }else if(dataField[1].contains("MALE")||dataField.length<4){
        //if male or female is printed on 2nd line
        layoutType = 1;
    }


    // An empty id leaves any document number already in octusResult unchanged.
    if(parsedId.length()>0){
        octusResult.setDocumentNumber1(parsedId);
    }

    if (layoutType == 0) {

        for (int j = 0; j < dataField.length; j++) {
            octusResult.setName1(dataField[0]);
            octusResult.setDateOfBirth(dataField[1]);
            octusResult.setGender(dataField[2]);
            octusResult.setAddress1(dataField[4]);
        }
    }else if(layoutType==1){

        for (int j = 0; j < dataField.length; j++) {
            octusResult.setName1(dataField[0]);
            if (dataField.length > 2) {
                octusResult.setAddress1(dataField[2]);
            }
            // In layout 1 the second line holds a ten-character date followed directly by a
            // one-letter sex code. A line shorter than eleven characters throws here, and
            // parseText catches that exception.
            String tempDob=dataField[1].substring(0,10);
            octusResult.setDateOfBirth(tempDob);
            String sex_gender=dataField[1].substring(10,11);

            // Only "F" and "M" set a gender; any other letter leaves the previous gender value in
            // place.
            if(sex_gender.equals("F")){
                octusResult.setGender("FEMALE");
            }else if(sex_gender.equals("M")){
                octusResult.setGender("MALE");
            }
            octusResult.setCode(Utility.SubType.PDF417.toString());
            octusResult.setDocumentType(Document.VID.toString());
        }
    }

    String name=octusResult.getName1();
    String dob=octusResult.getDateOfBirth();
    String gender=octusResult.getGender();
    String address=octusResult.getAddress1();
    String documentNumber=octusResult.getDocumentNumber1();

    // Both values are read from octusResult, so an address or number left there by earlier data
    // also counts toward delivery.
    if ((!octusResult.getAddress1().isEmpty() && !octusResult.getDocumentNumber1().isEmpty())) {

        octusResult.setDocumentType(Document.VID.toString());
        if (octusResult.getName1().isEmpty() && !octusResult.getName2().isEmpty()) {
            octusResult.setName1(octusResult.getName2());
        }

        detector.applyWatermark(null);
        ((IdScanDetector) callback).markQrDone(octusResult);
    }
}

    /**
     * The tempDataPoints argument is not used; the description string is passed to parseFields as
     * the document number.
     */
    public void parseText(String barcode1, final String documentNumber_description, TempDataPoint tempDataPoints) {
        try {
            parseFields(barcode1,documentNumber_description);
                } catch (Exception e) {
                    e.printStackTrace();
                }
    }
}
