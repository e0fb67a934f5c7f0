/*
 * Turns the OCR text of one driving-licence camera frame into fields on a shared OctusResult, and
 * runs face detection on the frame's bitmap to choose between two paths. Frames with a face fill
 * the licence type, dates, document number, names, address and face crop. Frames without a face
 * fill only the licence type and the issue and expiry dates. The licence type and the address
 * reach the result only when the previous frame gave the same value, and that previous value is
 * held in the TempDataPoint passed to each call. Once the needed fields are filled and the
 * bitmap's width-to-height ratio is card-like, the parser applies the watermark through
 * IdScanDetector and reports the result through ResultCallback.markSideDone.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrivingLicenceParser {
    /**
     * Session object shared across frames; it saves the face crop, applies the watermark and holds
     * the faceCaptured and addressMisses counters that outlive a single parseFrame call.
     */
    public IdScanDetector session;
    public OctusResult result;
    /**
     * Maps each licence-type label to the regex that finds it; filled by the constructor and read
     * by findLicenceTypes, whose output order follows this HashMap's iteration order.
     */
    public HashMap<String, String> licencePatterns = new HashMap<>();
    /**
     * Detections from the most recent frame only; replaced on every parseFrame call.
     */
    public SparseArray<Face> faces;
    /**
     * Scratch buffer for findLicenceTypes, reset at the start of each call.
     */
    public String licenceTypes;
    /**
     * Percentage similarity between this frame's address and the previous candidate; a frame
     * without an address of 20 or more characters leaves the older score in place, and that score
     * gates the extra watermark call.
     */
    public int matchScore;
    public ResultCallback listener;
    /**
     * Memory of the previous frame's candidate values, replaced by the argument on every
     * parseFrame call.
     */
    public TempDataPoint state;
    public IDScannerActivity activity;

    /**
     * Fields accumulate in result across calls, so a field found in one frame stays set until a
     * later frame overwrites it.
     */
    public void parseFrame(String data, Bitmap mat, TempDataPoint state) {
        this.state = state;
        Frame imageFrame = new Frame.Builder()
                .setBitmap(mat)
                .build();
        // A new detector is built and released for every frame, so detection keeps no tracking
        // state between frames.
        FaceDetector detector = new FaceDetector.Builder(activity)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();

        SparseArray<Face> faceSparseArray = detector.detect(imageFrame);

        detector.release();

        faces = faceSparseArray;

        if (faceSparseArray.size() > 0) {
            // Line breaks become spaces so patterns can span lines; the unmodified data keeps its
            // line breaks for name extraction below.
            String parentData = data.replaceAll("\\r\\n|\\n", " ");

            String foundLicenceTypes = findLicenceTypes(parentData);

            if (!foundLicenceTypes.isEmpty()) {

                // A type string counts only when two consecutive frames agree, and it replaces the
                // stored type only if that type is empty or shorter, so "LMV" can become "LMV,
                // MCWG" but never the reverse.
                if (foundLicenceTypes.equals(this.state.value1)) {

                    if (
                            (!result.getLicenceType().isEmpty() && foundLicenceTypes.length() > result.getLicenceType().length())
                                    || result.getLicenceType().isEmpty()
                    ) {
                        result.setLicenceType(foundLicenceTypes);
                    }
                } else {
                    this.state.value1 = foundLicenceTypes;
                }
            }

            String datePattern = "((\\d{2}(/)){2}\\d{4})";
            // Two capitals, two digits, a space and eleven digits, for example "KA01 20190012345".
            String licencePattern = "\\b[A-Z]{2}[0-9]{2}( )[0-9]{11}\\b";

            Pattern pattern1 = Pattern.compile(datePattern);
            Pattern pattern2 = Pattern.compile(licencePattern);

            Matcher matcher1 = pattern1.matcher(parentData);
            Matcher matcher2 = pattern2.matcher(parentData);

            List<String> dates = new ArrayList<>();
            int d = 0;

            while (matcher1.find()) {
                // Only the first three dates are kept; after the third, every later match reruns
                // the block below with those same three dates.
                if (d == 0 || d == 1 || d == 2) {
                    dates.add(matcher1.group().trim());
                }
                d++;

                if (dates.size() == 3) {
                    Date DobDate = parseDate(dates.get(0), "dd/MM/yyyy");
                    Date issueDate = parseDate(dates.get(1), "dd/MM/yyyy");
                    Date expiryDate = parseDate(dates.get(2), "dd/MM/yyyy");

                    List<Date> dateList = new ArrayList<>();

                    dateList.add(DobDate);
                    dateList.add(issueDate);
                    dateList.add(expiryDate);

                    // Dates are assigned by order, not by position on the card: 10/05/2030,
                    // 15/06/1990 and 11/05/2010 give birth 1990, issue 2010 and expiry 2030.
                    Collections.sort(dateList);

                    result.setDateOfBirth(DateFormat.format("dd/MM/yyyy", dateList.get(0)).toString());
                    result.setIssueDate(DateFormat.format("dd/MM/yyyy", dateList.get(1)).toString());
                    result.setExpiryDate(DateFormat.format("dd/MM/yyyy", dateList.get(2)).toString());
                }
            }

            // Each match overwrites the last, so the final licence number in the text is kept.
            while (matcher2.find()) {
                String group = matcher2.group();
                result.setDocumentNumber1(group);
            }

            // Only the text before the address is searched for names
            String headerData = data;
            // Cuts at the first "ADDR" found case-insensitively, so address lines are not taken as
            // names.
            if (data.toUpperCase().contains("ADDR")) {
                int idx = data.toUpperCase().indexOf("ADDR");
                headerData = data.substring(0, idx);
            }

            String[] nestedData = headerData.split("\\r\\n|\\n");

            // Any line containing one of these words in any case is blanked so it cannot be chosen
            // as a name.
            String[] remarks = {"ADDRESS", "RULE", "DOI", "FORM", "NAME", " B.G.", "LMV", "BANGAL", "PALYA", "D.O.B", "VALID", "(NT)", "ISSUE", "COV", "VALID", "TILL", "UNION", "INDIA", "LICENCE", "SIGN", "WLO", "SLO", "DLO"};

            String faceImagePath = "";

            if (nestedData.length > 0) {

                for (int i = 0; i < nestedData.length; i++) {

                    for (String remark : remarks) {
                        if (nestedData[i].toUpperCase().contains(remark)) {
                            nestedData[i] = "";
                        }
                    }

                    // Lines holding a date or a licence number are blanked for the same reason.
                    if (pattern1.matcher(nestedData[i]).find()) {
                        nestedData[i] = "";
                    }
                    if (pattern2.matcher(nestedData[i]).find()) {
                        nestedData[i] = "";
                    }

                    // "MICY" is an OCR form of "M/CY"; the CY check keeps the type from being
                    // appended again on later lines and frames.
                    if (nestedData[i].contains("MICY") && !result.getLicenceType().contains("CY")) {
                        if (result.getLicenceType().isEmpty()) {
                            result.setLicenceType("M/CY WG");
                        } else {
                            result.setLicenceType(result.getLicenceType() + ", M/CY WG");
                        }
                    }
                    // CLEANING DATA
                }
            }

            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
            // cannot have elements removed.
            List<String> nestedDataReduced = new ArrayList<String>(Arrays.asList(nestedData));

            // remove empty values
            nestedDataReduced.removeAll(Arrays.asList("", null));

            // keep only lines of capital letters without digits or special characters, at least five long
            for (int k = 0; k < nestedDataReduced.size(); k++) {
                String line = nestedDataReduced.get(k);
                String name3 = nestedDataReduced.get(k);

                // Any lowercase letter, digit or listed symbol, or a length under five, drops the
                // line. Stepping k back re-checks the element that shifts into slot k.
                if (Pattern.matches(".*[a-z0-9].*", name3) || Pattern.matches(".*[!@#$%&*().;_+=|<>?{}\\[\\]~-].*", name3) || name3.length() < 5) {
                    nestedDataReduced.remove(name3);
                    k--;
                }
            }

            // Names are set only when exactly two lines survive: the first becomes name1 and the
            // second name2.
            if (nestedDataReduced.size() == 2) {

                String name1 = nestedDataReduced.get(0) == null ? " " : nestedDataReduced.get(0);
                String name2 = nestedDataReduced.get(1) == null ? " " : nestedDataReduced.get(1);

                name1 = name1.replaceAll("[+.^:;#|@]", "");
                name2 = name2.replaceAll("[+.^:;#|@]", "");

                result.setName1(name1);
                result.setName2(name2);
            }

            String localPattern = "\\b\\d{6}\\b"; // pin-code.

            Pattern compile = Pattern.compile(localPattern);

            int addressEnd = 0;
            String cleanedAddress = "";

            // The address is searched in the space-joined text after "ADDRESS", skipping its 7
            // characters.
            int i = parentData.toUpperCase().indexOf("ADDRESS");
            if (i >= 0) {
                String afterAddress = parentData.substring(i + 7);

                Matcher matcher3 = compile.matcher(afterAddress);

                if (i >= 0) {
                    if (matcher3.find()) {
                        addressEnd = matcher3.start();
                    }

                    // The pin must start more than 10 characters after "ADDRESS". Adding 6 keeps
                    // the pin itself, so a pin at offset 40 gives substring(0, 46).
                    if (addressEnd > 10) {
                        addressEnd += 6;

                        String address = afterAddress.substring(0, addressEnd).trim();
                        address = address.replaceAll("[+.^:;#|@]", "");
                        address = address.replaceAll("Address", "");
                        // Names already in the result, from this frame or earlier, are removed
                        // from the address text.
                        address = address.replaceAll(result.getName1(), "");
                        address = address.replaceAll(result.getName2(), "");
                        address = address.replaceAll("AddresS", "");
                        address = address.replaceFirst("^ *", "");
                        address = address.toUpperCase();
                        cleanedAddress = address.trim();

                        String trimmedAddress = cleanedAddress.trim();
                        String key = cleanedAddress.substring(0, 3).trim();

                        // Only addresses of 20 or more characters are compared. The cast
                        // truncates, so a similarity of 0.949 becomes 94 and the address becomes
                        // the new candidate instead of being accepted.
                        if (cleanedAddress.length() >= 20) {
                            String previousAddress = state.address1;

                            double similarLevel = StringSimilarity.similarity(trimmedAddress.toUpperCase(), previousAddress.toUpperCase());
                            int match = (int) (similarLevel * 100);

                            matchScore = match;

                            if (match >= 95) {
                                result.setAddress1(cleanedAddress);
                            } else {
                                state.address1 = cleanedAddress;
                            }
                        }
                    }
                }
            }

            if (faces.size() > 0) {

                Face thisFace = faces.valueAt(0);
                // Only the first detected face is cropped, and only when the box lies inside the
                // bitmap; the strict width check also skips a box that touches the right edge.
                int posX = (int) thisFace.getPosition().x;
                int posY = (int) thisFace.getPosition().y;
                int faceWidth = (int) thisFace.getWidth();
                int faceHeight = (int) thisFace.getHeight();

                if (
                        posX >= 0 &&
                                posY >= 0 &&
                                faceWidth >= 0 &&
                                faceHeight >= 0 &&
                                posY + faceHeight <= mat.getHeight() &&
                                posX + faceWidth < mat.getWidth()) {

                    Bitmap bitmap = Bitmap.createBitmap(mat, posX, posY, faceWidth, faceHeight);
                    faceImagePath = session.saveBitmapToFile(bitmap);
                }
            }

            // faceCaptured lives on the session, so the face path is set at most once per session.
            if (!session.faceCaptured && !faceImagePath.isEmpty()) {
                session.faceCaptured = true;
                result.setFace(faceImagePath);
            }

            // All seven fields must be non-empty before the frame can complete the side.
            if (!result.getName1().isEmpty()
                    && !result.getName2().isEmpty()
                    && !result.getAddress1().isEmpty()
                    && !result.getDateOfBirth().isEmpty()
                    && !result.getExpiryDate().isEmpty()
                    && !result.getIssueDate().isEmpty()
                    && !result.getLicenceType().isEmpty()) {

                double imageWidth = mat.getWidth();
                double imageHeight = mat.getHeight();

                double ratioOfMat = imageWidth / imageHeight;

                // For a 1280x800 frame the ratio is 1.6. With matchScore above 50 that frame
                // passes both checks, so applyWatermark runs here and again before markSideDone.
                if (matchScore > 50) {
                    if (ratioOfMat > 1.40 && ratioOfMat < 1.80)
                        session.applyWatermark(mat);
                }

                if (ratioOfMat > 1.34 && ratioOfMat < 1.80) {
                    session.applyWatermark(mat);
                    listener.markSideDone(result);
                }
            } else {
                // Counts every face frame that leaves any of the seven fields empty, not only the
                // address.
                session.addressMisses++;
            }

        } else {

            data = data.replaceAll("\\r\\n|\\n", " ");

            String string = findLicenceTypes(data);

            if (!string.isEmpty()) {

                // The same two-frame agreement rule as the face path applies to the licence type.
                if (string.equals(state.value1)) {

                    if (
                            (!result.getLicenceType().isEmpty() && string.length() > result.getLicenceType().length())
                                    || result.getLicenceType().isEmpty()
                    ) {
                        result.setLicenceType(string);
                    }
                } else {
                    state.value1 = string;
                }
            }

            if (data.contains("MICY") && !result.getLicenceType().contains("CY")) {
                if (result.getLicenceType().isEmpty()) {
                    result.setLicenceType("M/CY WG");
                } else {
                    result.setLicenceType(result.getLicenceType() + ", M/CY WG");
                }
            }

            Matcher matcher1 = Pattern.compile("((\\d{2}(/)){2}\\d{4})").matcher(data);
            List<String> dates = new ArrayList<>();
            int z = 0;
            // Only the first two dates are used; the later one becomes expiry and the earlier one
            // issue. They are stored as matched text, not reformatted.
            while (matcher1.find()) {
                if (z == 0 || z == 1) {
                    dates.add(matcher1.group().trim());
                }

                z++;

                if (dates.size() == 2) {
                    Date date1 = parseDate(dates.get(0), "dd/MM/yyyy");
                    Date date2 = parseDate(dates.get(1), "dd/MM/yyyy");

                    if (date1.after(date2)) {
                        result.setExpiryDate(dates.get(0));
                        result.setIssueDate(dates.get(1));
                    } else {
                        result.setExpiryDate(dates.get(1));
                        result.setIssueDate(dates.get(0));
                    }
                }
            }

            double imageWidth = mat.getWidth();
            double imageHeight = mat.getHeight();

            double ratioOfMat = imageWidth / imageHeight;

            // Applies the watermark on every faceless frame with a ratio between 1.55 and 1.75,
            // whatever fields are filled.
            if (ratioOfMat > 1.55 && ratioOfMat < 1.75) {
                session.applyWatermark(mat);
            }

            if (!result.getLicenceType().isEmpty()) {
                if (!result.getExpiryDate().isEmpty()) {
                    if (!result.getIssueDate().isEmpty()) {


                        double width = mat.getWidth();
                        double height = mat.getHeight();

                        double matRatio = width / height;

                        // The lower bound is inclusive here, so a ratio of exactly 1.34 completes
                        // the side.
                        if (matRatio >= 1.34 && matRatio < 1.80) {
                            session.applyWatermark(mat);
                            listener.markSideDone(result);
                        }
                    }
                }
            }
        }
    }

    /**
     * The state and faces fields stay null until parseFrame is first called.
     */
    public DrivingLicenceParser(IdScanDetector idScanDetector, IDScannerActivity idScannerActivity, OctusResult result, ResultCallback callback) {
        this.session = idScanDetector;
        this.listener = callback;
        this.result = result;
        this.activity = idScannerActivity;

        licencePatterns.put("HMV", "\\bHMV\\b");
        licencePatterns.put("MGV", "\\bMGV\\b");
        licencePatterns.put("LMV", "\\bLMV\\b");
        licencePatterns.put("MCWG", "\\bMCWG\\b");
        licencePatterns.put("MCWOG", "\\bMCWOG\\b");
        // Matches one capital, a slash and two to four capitals, such as "M/CY". The other
        // patterns match whole words only.
        licencePatterns.put("M/CY WG", "[A-Z](/)[A-Z]{2,4}");

    }

    /**
     * Every match appends its key, so "LMV ... LMV" yields "LMV, LMV". Returns an empty string
     * when nothing matches.
     */
    public final String findLicenceTypes(String data) {
        licenceTypes = "";

        for (Map.Entry<String, String> entry : licencePatterns.entrySet()) {

            String key = entry.getKey();

            String regex = entry.getValue();

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(data);

            while (matcher.find()) {
                String match = matcher.group();
                if (!licenceTypes.isEmpty()) {
                    licenceTypes = licenceTypes + ", " + key;
                } else {
                    licenceTypes = key;
                }
            }
        }

        return licenceTypes;
    }

    /**
     * Returns null for null input. With a ParsePosition, SimpleDateFormat returns null instead of
     * throwing when the text does not parse, and it ignores trailing text. Lenient parsing rolls
     * 31/02/2020 into March. The default locale and time zone are used.
     */
    public final Date parseDate(String in, String format) {
        if (in == null) {
            return null;
        }

        ParsePosition position = new ParsePosition(0);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.parse(in, position);
    }
}
