/*
 * Turns the OCR text of one Karnataka driving-licence frame into fields on a shared OctusResult.
 * Frames with a detected face yield a licence number, birth date, address lines, two name lines
 * and a face crop, and set the code, document type and country. The licence number, birth date and
 * address are confirmed by comparing them with the previous frame's values in the TempDataPoint.
 * The side is reported through markSideDone once name1, name2, birth date, licence number and
 * address are set, they agree with the previous frame at 95% or more, and the bitmap ratio is
 * card-like. Faceless frames complete the side only when the session's textMatched flag is set.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KarnatakaLicenceParser {
    public IdScanDetector session;
    public OctusResult result;
    public SparseArray<Face> faces;
    public ResultCallback listener;
    public TempDataPoint state;
    public IDScannerActivity activity;
    /**
     * Line indexes into the current frame's split text; both are reset before each frame's lines
     * are scanned.
     */
    public int addressStartLine;
    public int addressEndLine;

    /**
     * Results accumulate in result across calls, while faces and state are replaced on every call.
     */
    public void parseFrame(String data, Bitmap bitmap, TempDataPoint state) {

        this.state = state;

        String imagePath = "";

        Frame frameForFace = new Frame.Builder().setBitmap(bitmap).build();

        // A new detector is built and released for every frame, so no tracking carries over
        // between frames.
        FaceDetector faceDetector = new FaceDetector.Builder(activity)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();

        SparseArray<Face> facesArray = faceDetector.detect(frameForFace);
        faceDetector.release();

        faces = facesArray;

        if (facesArray.size() > 0) {

            String datePattern = "((\\d{2}(/)){2}\\d{4})";
            // Five digits, slash, two digits, hyphen, two digits, for example "12345/19-20". The
            // phone pattern accepts three digits, a space and three or four digits, such as "080
            // 2345".
            String licenceNumberPattern = "\\b[0-9]{5}(/)[0-9]{2}(-)[0-9]{2}\\b";
            String phonePattern = "\\b\\d{3}( )\\d{3,4}\\b";

            Pattern pattern1 = Pattern.compile(datePattern);
            Pattern pattern2 = Pattern.compile(licenceNumberPattern);
            Pattern pattern3 = Pattern.compile(phonePattern);

            Matcher matcher1 = pattern1.matcher(data);
            Matcher matcher2 = pattern2.matcher(data);

            // State updates as matches are read, so a second identical number in the same frame
            // also confirms it: the first "X" stores X and the second sets it in the result.
            while (matcher2.find()) {
                String group = matcher2.group();
                if (group.equals(this.state.documentNumber1)) {
                    result.setDocumentNumber1(group);
                } else {
                    this.state.documentNumber1 = group;
                }
            }

            // The first date in the frame, the date of birth, is accepted when the previous frame's
            // first date was the same.
            if (matcher1.find()) {
                String group = matcher1.group();
                if (group.equals(this.state.dateOfBirth)) {
                    result.setDateOfBirth(group);
                } else {
                    this.state.dateOfBirth = group;
                }
            }

            String[] nestedData = data.split("\\r\\n|\\n");

            // Any line containing one of these words in any case is blanked so it cannot become a
            // name.
            String[] remarks = {"STATE", "KARNATAKA", "DRIVING", "NAME", "DATE", "BIRTH", "BLD", "GRP", "BLOOD", "GROUP", "DOB", "D.O.B", "ISSUE", "PH", "INDIA", "LICENCE"};

            if (nestedData.length > 0) {

                addressStartLine = 0;
                addressEndLine = 0;
                for (int i = 0; i < nestedData.length; i++) {

                    // The uppercase copy is taken before blanking, so address markers are still
                    // found on lines that a remark word blanks.
                    String upperLine = nestedData[i].toUpperCase();

                    for (String remark : remarks) {
                        if (nestedData[i].toUpperCase().contains(remark)) {
                            nestedData[i] = "";
                        }
                    }

                    // Address bounds are guessed from house-number or street markers and the city
                    // name or a phone-like number. Later lines overwrite earlier ones; the indexes
                    // are this frame's, cleared before its lines are read.
                    if (upperLine.contains("#") || upperLine.contains("1ST") || upperLine.contains("2ND") || upperLine.contains("MAIN")) {
                        addressStartLine = i;
                    }

                    if (upperLine.contains("BANGALORE") || pattern3.matcher(upperLine).find()) {
                        addressEndLine = i;
                    }

                    if (pattern1.matcher(nestedData[i]).find()) {
                        nestedData[i] = "";
                    }
                    if (pattern2.matcher(nestedData[i]).find()) {
                        nestedData[i] = "";
                    }
                }

                // Lines blanked in between, such as remark, date or licence-number lines, add only
                // a space to the joined address.
                if (addressEndLine > 0 && addressEndLine > addressStartLine) {

                    String addressLine = "";

                    for (int i = addressStartLine; i <= addressEndLine; i++) {

                        String addressPart = nestedData[i];

                        addressLine += " " + addressPart;

                    }

                    if (!addressLine.isEmpty()) {

                        addressLine = addressLine.trim();

                        String currentAddress = addressLine;
                        String previousAddress = state.address1;

                        // The comparison is case-sensitive here. At 95% or more the address is
                        // accepted; otherwise it becomes the candidate for the next frame.
                        double similarLevel = StringSimilarity.similarity(currentAddress, previousAddress);
                        int match = (int) (similarLevel * 100);

                        if (match >= 95) {
                            result.setAddress1(addressLine);
                        } else {
                            state.address1 = addressLine;
                        }
                    }
                }
            }

            // Copied into an ArrayList because the list from Arrays.asList cannot shrink.
            List<String> nestedDataReduced = new ArrayList<String>(Arrays.asList(nestedData));

            // remove empty values
            nestedDataReduced.removeAll(Arrays.asList("", null));

            // keep only lines of capital letters without digits or special characters, at least five long

            for (int i = 0; i < nestedDataReduced.size(); i++) {
                String name3 = nestedDataReduced.get(i);

                // The same filter as the generic parser, but commas also disqualify a line.
                // Stepping i back re-checks the element that shifts into slot i.
                if (Pattern.matches(".*[a-z0-9].*", name3) || Pattern.matches(".*[!@#$%&*();,._+=|<>?{}\\[\\]~-].*", name3) || name3.length() < 5) {

                    nestedDataReduced.remove(name3);
                    i--;
                }
            }

            // Exactly two surviving lines are required; the first becomes name1 and the second
            // name2.
            if (nestedDataReduced.size() == 2) {

                String name1 = nestedDataReduced.get(0) == null ? " " : nestedDataReduced.get(0);
                String name2 = nestedDataReduced.get(1) == null ? " " : nestedDataReduced.get(1);

                if (!name2.isEmpty()) {

                    // Keeps only the text after the first colon, for example "S/O: RAMA" becomes "
                    // RAMA" before the prefixes are stripped.
                    if (name2.contains(":")) {
                        name2 = name2.substring(name2.indexOf(":") + 1);
                    }

                    // Strips relation prefixes and their OCR variants; "DO" only as a word of its
                    // own.
                    name2 = name2.replaceAll("W/O", "");
                    name2 = name2.replaceAll("S/O", "");
                    name2 = name2.replaceAll("D/O", "");
                    name2 = name2.replaceAll("H/O", "");
                    name2 = name2.replaceAll("C/O", "");
                    name2 = name2.replaceAll("WIO", "");
                    name2 = name2.replaceAll("SIO", "");
                    name2 = name2.replaceAll("DIO", "");
                    name2 = name2.replaceAll("HIO", "");
                    name2 = name2.replaceAll("CIO", "");
                    name2 = name2.replaceAll("W/0", "");
                    name2 = name2.replaceAll("H/0", "");
                    name2 = name2.replaceAll("D/0", "");
                    name2 = name2.replaceAll("S/0", "");
                    name2 = name2.replaceAll("W0", "");
                    name2 = name2.replaceAll("\\bDO\\b", "");

                }

                result.setName1(name1);
                result.setName2(name2.trim());
            }

            // Set on every face frame, whether or not the side completes.
            result.setCode(Utility.SubType.OCR.toString());
            result.setDocumentType(Document.DRV.toString());
            result.setCountry(Country.IN.toString());

            if (faces.size() > 0 && bitmap != null) {

                Face thisFace = faces.valueAt(0);
                int posX = (int) thisFace.getPosition().x;
                int posY = (int) thisFace.getPosition().y;
                int faceWidth = (int) thisFace.getWidth();
                int faceHeight = (int) thisFace.getHeight();

                if (
                        posX >= 0 &&
                                posY >= 0 &&
                                faceWidth >= 0 &&
                                faceHeight >= 0 &&
                                posY + faceHeight <= bitmap.getHeight() &&
                                posX + faceWidth < bitmap.getWidth()) {

                    Bitmap clippedBitmap = Bitmap.createBitmap(bitmap, posX, posY, faceWidth, faceHeight);

                    imagePath = session.saveBitmapToFile(clippedBitmap);

                }
            }

            // faceCaptured is a session flag, so the face path is set at most once per session.
            if (!session.faceCaptured) {
                if (!imagePath.isEmpty()) {
                    session.faceCaptured = true;
                    result.setFace(imagePath);
                }
            }

            // Applies the watermark at most once per session, on the first face frame with a
            // card-like ratio, for example 1280x800 giving 1.6.
            if (!session.watermarkApplied) {

                double width = bitmap.getWidth();
                double height = bitmap.getHeight();

                double matRatio = width / height;
                if (matRatio >= 1.34 && matRatio < 1.80) {
                    session.watermarkApplied = true;
                    session.applyWatermark(bitmap);
                }
            }

            if (!result.getName1().isEmpty()
                    && !result.getName2().isEmpty()
                    && !result.getDateOfBirth().isEmpty()
                    && !result.getDocumentNumber1().isEmpty()
                    && !result.getAddress1().isEmpty()) {

                // Completion needs two consecutive frames with the same concatenated names and
                // address. On a mismatch the else branch stores this frame's values, which also
                // replaces the address candidate used above.
                String currentDetails = result.getName1() + result.getName2() + result.getAddress1();
                String previousDetails = state.name1 + state.name2 + state.address1;

                double width = bitmap.getWidth();
                double height = bitmap.getHeight();

                double matRatio = width / height;

                double similarLevel = StringSimilarity.similarity(currentDetails, previousDetails);
                int match = (int) (similarLevel * 100);

                if (match >= 95 && matRatio >= 1.34 && matRatio < 1.80) {

                    session.applyWatermark(bitmap);
                    listener.markSideDone(result);

                } else {
                    state.name1 = result.getName1();
                    state.name2 = result.getName2();
                    state.address1 = result.getAddress1();
                }
            }
        } else {

            // Without a face, the side can complete only through textMatched, a flag this class
            // never sets.
            if (session.textMatched) {

                double width = bitmap.getWidth();
                double height = bitmap.getHeight();

                double matRatio = width / height;

                result.setCode(Utility.SubType.OCR.toString());
                result.setDocumentType(Document.DRV.toString());
                result.setCountry(Country.IN.toString());

                if (matRatio >= 1.34 && matRatio < 1.80) {

                    session.applyWatermark(bitmap);
                    listener.markSideDone(result);
                }
            }
        }
    }

    public KarnatakaLicenceParser(IdScanDetector idScanDetector, IDScannerActivity idScannerActivity, OctusResult result, ResultCallback callback) {
        this.session = idScanDetector;
        this.listener = callback;
        this.result = result;
        this.activity = idScannerActivity;
    }
}
