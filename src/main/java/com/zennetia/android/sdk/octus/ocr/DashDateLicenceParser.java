/*
 * Extracts driving-licence fields from one OCR text block and its camera image, and writes them
 * into the shared OctusResult. Dates, the licence number and two name lines come from the text
 * through regular expressions. A face is cropped from the bitmap with the Play Services face
 * detector, and the code, type and country are set to fixed values. The side is reported done
 * through the listener only when the names and number equal those an earlier call left in tempData
 * and the image has a card-like aspect ratio.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DashDateLicenceParser {
    public ResultCallback listener;
    public OctusResult result;
    public IdScanDetector session;
    public TempDataPoint tempData;
    public IDScannerActivity activity;

    public DashDateLicenceParser(IdScanDetector session, IDScannerActivity activity, OctusResult result, ResultCallback listener) {
        this.session = session;
        this.listener = listener;
        this.result = result;
        this.activity = activity;
    }

    public void parseOcrText(String response, Bitmap bitmap, TempDataPoint tempData) {
        this.tempData = tempData;

        Pattern ptn = Pattern.compile("((\\d{2}(-)){2}\\d{4})");//Just dates with hyphen ("-")
        Pattern ptn2 = Pattern.compile("((\\d{2}(/)){2}\\d{4})");//Just dates with slash ("/")

        Pattern ptnDLNo = Pattern.compile("\\b[A-Z]{2}[0-9]{2}( )[0-9]{11}\\b");//DL Number

        Matcher match = ptn.matcher(response);
        Matcher match2 = ptn2.matcher(response);
        Matcher matchDLNo = ptnDLNo.matcher(response);

        //Two way Date of Birth, Date of Issue and Date of Expiry Matches.
        //One is dash('-') and another is slash('/')
        ArrayList<String> allData = new ArrayList<String>();
        // The counter is shared by both loops, so only the first three dates in the text are kept
        // overall, with hyphen dates taken before slash dates.
        int countAllData = 0;//counts the date matches of both formats together
        for (; match.find(); ) {
            countAllData++;
            if (countAllData == 1 || countAllData == 2 || countAllData == 3) {
                allData.add(match.group().trim());//Gets date from response string data
            }
            // Once three dates are held, each later match sorts them again and assigns them by
            // age: the earliest is the birth date, the next the issue date and the latest the
            // expiry, e.g. 12-07-2015, 05-03-1990, 11-07-2035 give birth 05-03-1990, issue
            // 12-07-2015, expiry 11-07-2035.
            if (allData.size() == 3) {
                Date params1 = parseDate(allData.get(0), "dd-MM-yyyy");
                Date params2 = parseDate(allData.get(1), "dd-MM-yyyy");
                Date params3 = parseDate(allData.get(2), "dd-MM-yyyy");
                ArrayList<Date> dateList = new ArrayList<>();
                dateList.add(params1);
                dateList.add(params2);
                dateList.add(params3);
                Collections.sort(dateList);

                result.setDateOfBirth(DateFormat.format("dd-MM-yyyy", dateList.get(0)).toString());
                result.setIssueDate(DateFormat.format("dd-MM-yyyy", dateList.get(1)).toString());
                result.setExpiryDate(DateFormat.format("dd-MM-yyyy", dateList.get(2)).toString());
            }
        }
        // If the hyphen loop already filled three dates, any slash match still runs the block
        // below, which rewrites all three results in dd/MM/yyyy form.
        for (; match2.find(); ) {
            countAllData++;

            if (countAllData == 1 || countAllData == 2 || countAllData == 3) {
                allData.add(match2.group().trim());//Gets date from response string data
            }
            if (allData.size() == 3) {
                // A hyphen date kept by the loop above is read with its hyphens as slashes.
                Date params1 = parseDate(allData.get(0).replace('-', '/'), "dd/MM/yyyy");
                Date params2 = parseDate(allData.get(1).replace('-', '/'), "dd/MM/yyyy");
                Date params3 = parseDate(allData.get(2).replace('-', '/'), "dd/MM/yyyy");
                ArrayList<Date> dateList = new ArrayList<>();
                dateList.add(params1);
                dateList.add(params2);
                dateList.add(params3);
                Collections.sort(dateList);

                result.setDateOfBirth(DateFormat.format("dd/MM/yyyy", dateList.get(0)).toString());
                result.setIssueDate(DateFormat.format("dd/MM/yyyy", dateList.get(1)).toString());
                result.setExpiryDate(DateFormat.format("dd/MM/yyyy", dateList.get(2)).toString());
            }
        }

        // Each match overwrites the previous one, so the last licence number in the text is kept:
        // two capitals, two digits, a space, then eleven digits.
        while (matchDLNo.find()) {
            String data = matchDLNo.group();
            result.setDocumentNumber1(data);
        }

        // The lines that remain after label, date and licence-number lines are blanked become name
        // candidates.
        String[] stringSplit = response.split("\\r\\n|\\n");
        //Lines containing these words are labels, not names
        String[] removeWords = {"SON", "DAUGHTER", "WIFE", "NAME", "DATE", "BIRTH", "BLOOD", "GROUP", "UNKNOWN", "ISSUE", "OF", "VALID", "TILL", "UNION", "INDIA", "LICENCE"};
        int removeWordsSize = removeWords.length;
        String faceImagePath = "";


        if (stringSplit.length > 0) {

            for (int i = 0; i < stringSplit.length; i++) {

                for (int k = 0; k < removeWordsSize; k++) {

                    String s1 = removeWords[k];

                    // This is an upper-case substring test, so a label word found inside a longer
                    // word also blanks the whole line.
                    if (stringSplit[i].toUpperCase().contains(s1)) {
                        stringSplit[i] = "";
                    }
                }
                //If DOB/DOI/DOE
                if (ptn.matcher(stringSplit[i]).find()) {
                    stringSplit[i] = "";
                }
                if (ptn2.matcher(stringSplit[i]).find()) {
                    stringSplit[i] = "";
                }
                if (ptnDLNo.matcher(stringSplit[i]).find()) {
                    stringSplit[i] = "";
                }
            }
        }

        ArrayList<String> allDataNames = new ArrayList<String>(Arrays.asList(stringSplit));
        //If empty string ("")
        allDataNames.removeAll(Arrays.asList("", null));

        for (int i = 0; i < allDataNames.size(); i++) {
            String s = allDataNames.get(i);
            String s1 = allDataNames.get(i);
            // A line is kept only if it has five or more characters, no lower-case letter and none
            // of the listed symbols; after a removal, i steps back so that the element shifted
            // into slot i is checked too.
            if (Pattern.matches(".*[a-z].*", s1) || Pattern.matches(".*[!@#$%&*();:_+=|<>?{}\\[\\]~-].*", s1) || s1.length() < 5) {
                allDataNames.remove(s1);
                i--;
            }
        }

        // Names are set only when exactly two lines survive; with any other count, name1 and name2
        // keep their earlier values.
        if (allDataNames.size() == 2) {

            String name1 = allDataNames.get(0) == null ? " " : allDataNames.get(0);
            String name2 = allDataNames.get(1) == null ? " " : allDataNames.get(1);

            result.setName1(name1);
            result.setName2(name2);
        }

        result.setCode(Utility.SubType.OCR.toString());
        result.setDocumentType(Document.DRV.toString());
        result.setIssuingCountry(Country.IN.toString());

        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        FaceDetector.Builder faceBuilder = new FaceDetector.Builder(activity);
        faceBuilder.setTrackingEnabled(false);
        faceBuilder.setLandmarkType(FaceDetector.ALL_LANDMARKS);
        FaceDetector detector = faceBuilder.build();
        SparseArray<Face> facesObj = detector.detect(frame);
        // The detector is released right after its single detect call, because a new one is built
        // on each call.
        detector.release();
        if (facesObj.size() > 0) {
            // Only the first detected face is used; its position and size are truncated to whole
            // pixels for the crop.
            Face face = facesObj.valueAt(0);
            int x = (int) face.getPosition().x;
            int y = (int) face.getPosition().y;
            int width = (int) face.getWidth();
            int height = (int) face.getHeight();

            // The crop box must lie inside the bitmap; the right edge test is strict, so a box
            // ending exactly at the bitmap width is not cropped.
            if (bitmap != null && x >= 0 && y >= 0 && width >= 0 && height >= 0 && (y + height) <= bitmap.getHeight() && (x + width) < bitmap.getWidth()) {

                Bitmap faceBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                faceImagePath = session.saveBitmapToFile(faceBitmap);
            }
        }

        // The face path is set once per session; after faceStored is true, faces from later frames
        // are saved but not put into result.
        if (!session.faceStored && !faceImagePath.isEmpty()) {
            session.faceStored = true;
            result.setFace(faceImagePath);
        }

        // If any required field is empty, the call ends here and tempData is left unchanged.
        if (result.getName1().isEmpty() || result.getDateOfBirth().isEmpty() || result.getName2().isEmpty() || result.getDocumentNumber1().isEmpty() || result.getExpiryDate().isEmpty()) {

        } else {
            String resString = result.getName1() + result.getName2() + result.getDocumentNumber1();
            String reqStringOld = tempData.name1 + tempData.name2 + tempData.documentNumber1;

            // Width over height must fall in [1.34, 1.8): 1280×800 gives 1.6 and passes, 1280×720
            // gives about 1.78 and passes, 1000×1000 gives 1.0 and fails.
            double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
            if (resString.equalsIgnoreCase(reqStringOld) && ratio >= 1.34 && ratio < 1.8) {
                session.applyWatermark(bitmap);
                listener.markSideDone(result);
            } else {
                // When there is no match, this frame's values are stored so that the next call can
                // confirm them.
                tempData.name1 = result.getName1();
                tempData.name2 = result.getName2();
                tempData.documentNumber1 = result.getDocumentNumber1();
            }
        }
    }

    /**
     * Returns null for null input; parse with a ParsePosition returns null instead of throwing
     * when the text does not fit. SimpleDateFormat is lenient by default, so 31-02-2020 rolls over
     * to 2 March.
     */
    public final Date parseDate(String stringData, String stringFormat) {

        if (stringData == null) {
            return null;
        }
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(stringFormat);

        return simpleDateFormat.parse(stringData, pos);
    }
}
