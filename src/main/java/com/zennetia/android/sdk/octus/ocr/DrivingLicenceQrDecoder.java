/*
 * Splits comma-separated driving licence QR text into "key:value" pieces and copies the recognised
 * ones into the shared OctusResult. Once a licence number is present, it applies the watermark
 * through callback and reports through listener cast to IdScanDetector.
 */
package com.zennetia.android.sdk.octus.ocr;

import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

public class DrivingLicenceQrDecoder {
    public IdScanDetector callback;
    public ResultCallback listener;
    public OctusResult result;

    public DrivingLicenceQrDecoder(IdScanDetector isd, OctusResult ocr, ResultCallback cb) {
        callback = isd;
        listener = cb;
        result = ocr;
    }

    /**
     * Reset on each call and collects the COV1 and COV2 values.
     */
    public String licenceTypes;

    public void processQrData(String raw, TempDataPoint data) {
        // Text shorter than 20 characters is ignored and result is untouched.
        if (raw.length() >= 20) {
            String[] qrData = raw.split(",");
            licenceTypes = "";
            // Seven or more pieces are needed for field matching. Fewer still set code, type and
            // country below.
            if (qrData.length > 6) {

                for (int i = 0; i < qrData.length; i++) {
                    String temp = qrData[i];
                    // contains is a substring test and each value is taken after the first ':'.
                    // "DLNO:AB12" gives "AB12", and a later matching piece overwrites an earlier
                    // one.
                    if (temp.contains("Name"))
                        result.setName1((temp.substring(temp.indexOf(":") + 1, temp.length())));

                    if (temp.contains("DOB"))
                        result.setDateOfBirth((temp.substring(temp.indexOf(":") + 1, temp.length())));

                    if (temp.contains("DLNO"))
                        result.setDocumentNumber1(temp.substring(temp.indexOf(":") + 1, temp.length()));

                    if (temp.contains("COV1")) {
                        // "COV1:MCWG" then "COV2:LMV" give "MCWG, LMV".
                        licenceTypes = licenceTypes.isEmpty() ? temp.substring(temp.indexOf(":") + 1, temp.length()) : licenceTypes + ", " + temp.substring(temp.indexOf(":") + 1, temp.length());
                        result.setLicenceType(licenceTypes);
                    }
                    if (temp.contains("COV2")) {
                        licenceTypes = licenceTypes.isEmpty() ? temp.substring(temp.indexOf(":") + 1, temp.length()) : licenceTypes + ", " + temp.substring(temp.indexOf(":") + 1, temp.length());
                        result.setLicenceType(licenceTypes);
                    }

                    if (temp.contains("Validity"))
                        result.setExpiryDate((temp.substring(temp.indexOf(":") + 1, temp.length())));

                    // A bare dd-dd-dddd piece has no ':', so indexOf is -1 and the whole piece
                    // becomes the issue date.
                    if (temp.matches("((\\d{2}(-)){2}\\d{4})") && temp.length() == 10)
                        result.setIssueDate((temp.substring(temp.indexOf(":") + 1, temp.length())));
                }

            }

            result.setCode(Utility.SubType.QR_CODE.toString());
            result.setDocumentType(Document.DRV.toString());
            result.setIssuingCountry(Country.IN.toString());

            // Only a found licence number triggers the watermark and the done call.
            if (!result.getDocumentNumber1().isEmpty()) {
                callback.applyWatermark(null);
                // Submit the result to the callback
                ((IdScanDetector) listener).markQrDone(result);
            }


        }
    }
}
