/*
 * Reads OCR text from the front of Indian ID cards into the shared OctusResult, handling two
 * driving-licence layouts (chosen by keywords) and the Aadhaar card. Each path finds dates and the
 * document number with regexes, blanks lines holding stopwords, dates or numbers, and keeps the
 * one or two surviving lines that look like names. It then sets document metadata and crops a face
 * through the Play Services Vision detector, saved by the scanner. A side is reported through
 * callback.markSideDone only when the required fields are filled and agree with those kept in a
 * TempDataPoint from the previous call, so the same values must be read on consecutive frames;
 * otherwise the new values replace the stored ones for the next comparison.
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

public class FrontSideParser {
    /**
     * Context handed to the Vision FaceDetector in detectFace; the three-argument constructor
     * leaves it null.
     */
    public IDScannerActivity activity;
    public ResultCallback callback;
    public IdScanDetector scanner;
    /**
     * Values from the previous driving-licence frame; replaced by the argument on every
     * parseFrontSide call and updated when the current frame does not match.
     */
    public TempDataPoint dataPoint;
    /**
     * Shared output filled field by field; a field not set during a call keeps whatever an earlier
     * call stored.
     */
    public OctusResult result;
    /**
     * Previous Aadhaar frame's name and gender, used the same way as dataPoint.
     */
    public TempDataPoint tempData;
    /**
     * Parses from position 0 with the default lenient SimpleDateFormat, so trailing text is
     * ignored and out-of-range parts roll over (31-02-2020 becomes 2 March). With a ParsePosition
     * the parse returns null instead of throwing when nothing can be read; a null input also gives
     * null.
     */
    public final Date parseDate(final String date, final String format) {
        if (date == null) {
            return null;
        }
        final ParsePosition parsePosition = new ParsePosition(0);
        final SimpleDateFormat simpledateformat = new SimpleDateFormat(format);
        return simpledateformat.parse(date, parsePosition);
    }

    public void parseFrontSide(final String text, Bitmap bitmap, TempDataPoint endDataPoint) {
        this.dataPoint = endDataPoint;
        // Text holding any of these words is handled as the layout with dash-separated dates;
        // everything else falls to the slash-date layout in the else branch.
        if (text.toUpperCase().contains("VALIDITY") || text.toUpperCase().contains("DATE") || text.toUpperCase().contains("ISSUE") || text.toUpperCase().contains("GROUP") || text.toUpperCase().contains("FATHER") || text.toUpperCase().contains("BLOOD")) {
            // Matches dd-dd-dddd such as 12-05-1990; the digits are not range-checked here.
            final Pattern DOB_PATTERN = Pattern.compile("((\\d{2}(-)){2}\\d{4})");
            // Two letters, two digits, then groups of four and seven digits split by single
            // spaces, for example AB12 3456 1234567.
            final Pattern LICNO_PATTERN = Pattern.compile("\\b[A-Z]{2}[0-9]{2}( )[0-9]{4}( )[0-9]{7}\\b");
            final Matcher DOB_matcher = DOB_PATTERN.matcher(text);
            final Matcher LICNO_matcher = LICNO_PATTERN.matcher(text);
            ArrayList<String> dateslist = new ArrayList<>();
            int count = 0;
            // Only the first three dates are kept. Once the third is added, sorting assigns them
            // by age rather than by position: 01-01-2030, 05-06-1990, 02-02-2010 give birth
            // 05-06-1990, issue 02-02-2010, expiry 01-01-2030. Later matches re-run the block with
            // the same three dates, and fewer than three dates set none.
            while (DOB_matcher.find()) {
                if (count == 0 || count == 1 || count == 2) dateslist.add(DOB_matcher.group().trim());
                ++count;
                if (dateslist.size() == 3) {
                    Date dob = parseDate(dateslist.get(0), "dd-MM-yyyy");
                    Date doi = parseDate(dateslist.get(1), "dd-MM-yyyy");
                    Date expdt = parseDate(dateslist.get(2), "dd-MM-yyyy");
                    ArrayList<Date> sortedDates = new ArrayList<>();
                    sortedDates.add(dob);
                    sortedDates.add(doi);
                    sortedDates.add(expdt);
                    Collections.sort(sortedDates);
                    // The parsed Date is formatted again, so a lenient rollover appears in its
                    // normalised form rather than as read.
                    result.setDateOfBirth(DateFormat.format("dd-MM-yyyy", sortedDates.get(0)).toString());
                    result.setIssueDate(DateFormat.format("dd-MM-yyyy", sortedDates.get(1)).toString());
                    result.setExpiryDate(DateFormat.format("dd-MM-yyyy", sortedDates.get(2)).toString());
                }
            }
            // Each match overwrites the previous one, so the last licence number in the text is
            // the one stored.
            while (LICNO_matcher.find()) {
                String licNo = LICNO_matcher.group();
                result.setDocumentNumber1(licNo);
            }

            // Splits on CRLF or LF so both line-ending styles give one entry per line.
            String[] lines = text.split("\\r\\n|\\n");
            // Stopwords match as case-insensitive substrings, so "OF" also blanks a line like
            // "SOFIA" and "SON" blanks "JOHNSON". The inner loop bound of 18 equals the array
            // length.
            String[] stopwords = {"SON", "DAUGHTER", "WIFE", "NAME", "DATE", "DL No", "BIRTH", "BLOOD", "GROUP", "ISSUE", "OF", "VALID", "TILL", "UNION", "INDIA", "LICENCE", "TAMIL", "NATION"};
            if (lines.length > 0) {
                for (int i = 0; i < lines.length; i++) {
                    String element = lines[i];
                    for (int j = 0; j < 18; j++) {
                        String key = stopwords[j];
                        if (lines[i].toUpperCase().contains(key.toUpperCase())) {
                            lines[i] = "";
                        }
                    }
                    // Lines are blanked rather than removed so the indices of the loop stay valid;
                    // blanks are dropped afterwards.
                    final Matcher DOBTest = DOB_PATTERN.matcher(lines[i]);
                    if (DOBTest.find()) {
                        lines[i] = "";
                    }
                    final Matcher LICTest = LICNO_PATTERN.matcher(lines[i]);
                    if (LICTest.find()) {
                        lines[i] = "";
                    }

                }
                for (int i1 = 0; i1 < lines.length; i1++) {
                    String next = lines[i1];
                }
            }
            ArrayList<String> list = new ArrayList<>(Arrays.asList(lines));
            // Drops every blank and null entry, leaving only candidate lines in text order.
            list.removeAll(Arrays.asList("", null));
            // Keeps only lines of at least 5 characters with no lowercase letter, no digit and
            // none of the listed symbols, i.e. upper-case names. Stepping the index back after a
            // removal re-checks the element that shifted into the same slot.
            for (int i3 = 0; i3 < list.size(); i3++) {
                String name = list.get(i3);
                if (name.matches(".*[a-z0-9].*") || name.matches(".*[!@#$%&*();:_+=|<>?{}\\[\\]~-].*") || name.length() < 5) {
                    list.remove(name);
                    --i3;
                }
            }
            // Exactly two survivors are taken as name1 and name2 in text order; any other count
            // leaves both names as they were.
            if (list.size() == 2) {
                String name1 = " ";
                String name2 = " ";
                if(list.get(0)==null)
                    name1=" ";
                else
                    name1=list.get(0);
                if(list.get(1)==null)
                    name2=" ";
                else
                    name2=list.get(1);
                result.setName1(name1);
                result.setName2(name2);
            }
            result.setCode(Utility.SubType.OCR.toString());
            result.setDocumentType(Document.DRV.toString());
            result.setCountry(Country.IN.toString());
            // detectFace returns an empty string when no face is found or the crop falls outside
            // the bitmap, so no face is stored then.
            String face = detectFace(bitmap);
            // faceCaptured is kept on the scanner, so only the first face found across calls is
            // stored.
            if (!scanner.faceCaptured && !face.isEmpty()) {
                scanner.faceCaptured = true;
                result.setFace(face);
            }
            if (!scanner.watermarkApplied) {
                scanner.watermarkApplied = true;
                double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                // Width over height between 1.34 and 1.8 accepts a landscape card frame such as
                // 1600x1000 (1.6) and rejects a portrait one such as 1000x1600 (0.625).
                if (ratio >= 1.34 && ratio < 1.8) {
                    scanner.applyWatermark(bitmap);
                }
            }
            // Acceptance needs both names, birth date, licence number and expiry non-empty.
            if ((result.getName1().isEmpty() || result.getName2().isEmpty() || result.getDateOfBirth().isEmpty() || result.getDocumentNumber1().isEmpty() || result.getExpiryDate().isEmpty()) == false) {
                String currFields = result.getName1() + result.getName2() + result.getDocumentNumber1();
                String pastFields = this.dataPoint.name1 + this.dataPoint.name2 + this.dataPoint.documentNumber1;
                double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                // The side is done only when names and number equal, ignoring case, those of the
                // previous frame; otherwise they are stored so the next frame can confirm them.
                if (currFields.equalsIgnoreCase(pastFields)) {
                    ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                    callback.markSideDone(result);
                } else {
                    this.dataPoint.name1 = result.getName1();
                    this.dataPoint.name2 = result.getName2();
                    this.dataPoint.documentNumber1 = result.getDocumentNumber1();
                }
            }

        } else {
            // Matches dd/dd/dddd such as 15/08/1985.
            final Pattern DOB_PATTERN = Pattern.compile("((\\d{2}(/)){2}\\d{4})");
            // Two letters, two digits, a space and eleven digits.
            final Pattern LICNO_PATTERN = Pattern.compile("\\b[A-Z]{2}[0-9]{2}( )[0-9]{11}\\b");
            // Slash-separated form: one letter, two letters with three digits, six digits, four
            // digits, e.g. A/BC123/456789/2015.
            final Pattern LICNO_SLASH_PATTERN = Pattern.compile("\\b([A-Z](/)[A-Z]{2}\\d{3}(/)\\d{6}(/)\\d{4})\\b");
            final Matcher DOB_matcher = DOB_PATTERN.matcher(text);
            final Matcher LICNO_matcher = LICNO_PATTERN.matcher(text);
            final Matcher LICNO_SLASH_matcher = LICNO_SLASH_PATTERN.matcher(text);
            ArrayList<String> dateslist = new ArrayList<>();
            int count = 0;
            // Only the first two dates are used; the earlier becomes birth and the later issue,
            // kept as the original text. 03/04/2012 then 15/08/1985 give birth 15/08/1985 and
            // issue 03/04/2012; equal dates put the second as birth. No expiry is set in this
            // layout.
            while (DOB_matcher.find()) {
                if (count == 0 || count == 1) dateslist.add(DOB_matcher.group().trim());
                ++count;
                if (dateslist.size() == 2) {
                    Date dob = parseDate(dateslist.get(0), "dd/MM/yyyy");
                    Date doi = parseDate(dateslist.get(1), "dd/MM/yyyy");
                    if (dob.before(doi)) {
                        result.setDateOfBirth(dateslist.get(0));
                        result.setIssueDate(dateslist.get(1));
                    } else {
                        result.setDateOfBirth(dateslist.get(1));
                        result.setIssueDate(dateslist.get(0));
                    }
                }
            }
            // Only the first match is used, and the slash form is tried only when no space form is
            // found.
            if (LICNO_matcher.find()) {
                String licNo = LICNO_matcher.group();
                result.setDocumentNumber1(licNo);
            } else if (LICNO_SLASH_matcher.find()) {
                String licNo = LICNO_SLASH_matcher.group();
                result.setDocumentNumber1(licNo);
            }

            String string5 = "";
            // Names are searched only above the first case-sensitive "Addr". Every lowercase "of"
            // is removed, including inside words, so a following "S/D/W of" line keeps just its
            // marker and name.
            if (text.contains("Addr")) {
                string5 = text.substring(0, text.indexOf("Addr"));
                string5 = string5.replaceAll("of", "");
            } else {
                string5 = text.replaceAll("of", "");
            }
            String[] lines = string5.split("\\r\\n|\\n");

            // Substring checks as in the other layout; the loop bound of 21 equals the array
            // length.
            String[] stopwords = {"DRIVING", "LICENCE", "FORM", "DOI", "D.L", "DL No", "DL. No", "D.L. No", "DL.No", "DLNo", "BIRTH", "B.G.", "B.G", "TEMP", "ADDRESS", "D.O.B", "PUNISH", "INDIA", "NAME", "NANE", "NANIE"};
            if (lines.length > 0) {
                for (int i = 0; i < lines.length; i++) {
                    String element = lines[i];

                    for (int j = 0; j < 21; j++) {
                        String key = stopwords[j];
                        if (lines[i].toUpperCase().contains(key.toUpperCase())) {
                            lines[i] = "";
                        }
                    }
                    final Matcher DOBTest = DOB_PATTERN.matcher(lines[i]);
                    if (DOBTest.find()) {
                        lines[i] = "";
                    }
                    final Matcher LICTest = LICNO_PATTERN.matcher(lines[i]);
                    if (LICTest.find()) {
                        lines[i] = "";
                    }
                }
                for (int i1 = 0; i1 < lines.length; i1++) {
                    String next = lines[i1];
                }
            }
            ArrayList<String> list = new ArrayList<>(Arrays.asList(lines));
            list.removeAll(Arrays.asList("", null));

            // Because && binds tighter than ||, a line is dropped when it matches none of the name
            // shapes (title-case words or capitals and spaces) and has no SDW or S/D/W marker, or
            // when it has a listed symbol, or is under 5 characters. Colon and slash are not in
            // the symbol set, so "S/D/W: RAVI KUMAR" survives on its marker.
            for (int i3 = 0; i3 < list.size(); i3++) {
                String name = list.get(i3);
                if (!name.matches("(^[A-Z](?!\\s)[a-z]*((\\W)?[A-Z](|[a-z]+))*$)|(^[A-Z ]*$)|(^[A-Z]((?!\\s)|(.))[a-z]*((\\W)?[A-Z][a-z]+)*$)")
                        && !name.contains("SDW") && !name.contains("S/D/W")
                        || name.matches(".*[!@#$%&*();_+=|<>?{}\\[\\]~-].*") || name.length() < 5) {
                    list.remove(name);
                    --i3;

                }
            }


            // As in the other layout, exactly two survivors are required; each has + ^ / ; # | @
            // stripped, which turns S/D/W into SDW.
            if (list.size() == 2) {
                String name1;
                String name2;
                String listItem0=" ", listItem1=" ";
                if(list.get(0)==null)
                    listItem0=" ";
                else
                    listItem0=list.get(0).replaceAll("[+^/;#|@]", "");
                if(list.get(1)==null)
                    listItem1=" ";
                else
                    listItem1=list.get(1).replaceAll("[+^/;#|@]", "");

                // The line whose first characters carry the S/D/W marker holds the relation's name
                String front = listItem0.substring(0, Math.min(5, listItem0.length()));
                // A line left shorter than 5 characters by the symbol removal above is taken whole.
                String back = listItem1.substring(0, Math.min(5, listItem1.length()));
                // S, D and W anywhere in the first five characters mark the relation line. The
                // other line becomes name1 and the relation's name goes to name2: the text after
                // the first colon if there is one, otherwise what is left after removing marker
                // spellings, "of" and lowercase words. E.g. "SDW RAVI KUMAR" gives "RAVI KUMAR".
                if (front.contains("S") && front.contains("D") && front.contains("W")) {
                    name2 = listItem1.replaceAll(":", "");
                    result.setName1(name2);
                    if (listItem0.contains(":")) {
                        result.setName2(listItem0.substring(listItem0.indexOf(":") + 1, listItem0.length()).trim());
                    } else {
                        name1 = listItem0.replaceAll("SDW", "");
                        name1 = name1.replaceAll("SD'W", "");
                        name1 = name1.replaceAll("S/D/W", "");
                        name1 = name1.replaceAll("S/DW", "");
                        name1 = name1.replaceAll("SD/W", "");
                        name1 = name1.replaceAll("S/D'W", "");
                        name1 = name1.replaceAll("SDIW", "");
                        name1 = name1.replaceAll("SIDW", "");
                        name1 = name1.replaceAll("S/DW", "");
                        name1 = name1.replaceAll("S'DW", "");
                        name1 = name1.replaceAll("SD W", "");
                        name1 = name1.replaceAll("of", "");
                        // Removing every lower-case word leaves only the name text.
                        name1 = name1.replaceAll("\\b[a-z]+\\b", "");
                        name1 = name1.replaceAll("\\bol\\b", "");
                        result.setName2(name1.trim());
                    }
                } else if (back.contains("S") && back.contains("D") && back.contains("W")) {
                    name1 = listItem0.replaceAll(":", "");
                    result.setName1(name1);
                    if (listItem1.contains(":")) {
                        result.setName2(listItem1.substring(listItem1.indexOf(":") + 1, listItem1.length()).trim());
                    } else {
                        name2 = listItem1.replaceAll("SDW", "");
                        name2 = name2.replaceAll("SD'W", "");
                        name2 = name2.replaceAll("S/D/W", "");
                        name2 = name2.replaceAll("S/DW", "");
                        name2 = name2.replaceAll("SD/W", "");
                        name2 = name2.replaceAll("SIDW", "");
                        name2 = name2.replaceAll("SDIW", "");
                        name2 = name2.replaceAll("S/D'W", "");
                        name2 = name2.replaceAll("S/D'W", "");
                        name2 = name2.replaceAll("S'DW", "");
                        name2 = name2.replaceAll("SD W", "");
                        name2 = name2.replaceAll("of", "");
                        name2 = name2.replaceAll("\\b[a-z]+\\b", "");
                        name2 = name2.replaceAll("\\bol\\b", "");
                        result.setName2(name2.trim());
                    }
                }
            }

            // A standalone six-digit number is taken as the PIN code that ends the address.
            Pattern pincode_PATTERN = Pattern.compile("\\b\\d{6}\\b");
            // Case-insensitive search; a keyword at index 0 is skipped because idx must be
            // positive.
            int idx = text.toUpperCase().indexOf("ADDRESS");
            if (idx > 0) {
                // The address is read from just after the keyword.
                String addrStr = text.substring(idx + ("ADDRESS").length());
                Matcher pincode_matcher = pincode_PATTERN.matcher(addrStr);
                int endIdx = 0;
                // Without a PIN the address runs up to "TEMP"; without either, it is emptied and
                // endIdx stays at -1 or 0, so nothing is stored.
                if (!pincode_matcher.find()) {
                    endIdx = addrStr.toUpperCase().indexOf("TEMP");
                    if (endIdx > 0) {
                        addrStr = addrStr.substring(0, endIdx);
                        addrStr = addrStr.trim();
                    } else {
                        addrStr = "";
                    }

                } else {
                    endIdx = pincode_matcher.start();
                    // The cut keeps the six PIN digits: a PIN starting at 23 gives substring(0,
                    // 29).
                    addrStr = addrStr.substring(0, endIdx + 6);
                    addrStr = addrStr.trim();
                }
                // Fewer than 21 characters before the PIN or TEMP marker is too short to be taken
                // as an address.
                if (endIdx > 20) {
                    String address1 = addrStr.trim();
                    // Symbols including '.' and ':' are stripped, then the keyword spellings and
                    // both names are removed so only the address remains.
                    String addresstemp = address1.replaceAll("[+.^:;#|@]", "");
                    addresstemp = addresstemp.replaceAll("Address", "");
                    // The names are removed as plain text.
                    addresstemp = addresstemp.replaceAll(Pattern.quote(result.getName1()), "");
                    addresstemp = addresstemp.replaceAll(Pattern.quote(result.getName2()), "");
                    addresstemp = addresstemp.replaceAll("AddresS", "");
                    addresstemp = addresstemp.replaceFirst("^ *", "");
                    addresstemp = addresstemp.trim();
                    // The cleaned address is stored only when it still has at least 20 characters.
                    if (addresstemp.length() >= 20) {
                        result.setAddress1(addresstemp.trim());
                    }
                }
            }

            result.setCode(Utility.SubType.OCR.toString());
            result.setDocumentType(Document.DRV.toString());
            result.setIssuingCountry(Country.IN.toString());
            String face = detectFace(bitmap);
            if (!scanner.faceCaptured && !face.isEmpty()) {
                scanner.faceCaptured = true;
                result.setFace(face);
            }
            // Acceptance here needs both names, birth date, licence number and address non-empty.
            if ((result.getName1().isEmpty() || result.getName2().isEmpty() || result.getDateOfBirth().isEmpty() || result.getDocumentNumber1().isEmpty() || result.getAddress1().isEmpty()) == false) {
                String currFields = result.getName1() + result.getName2() + result.getAddress1();
                String pastFields = this.dataPoint.name1 + this.dataPoint.name2 + this.dataPoint.address1;
                double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                // The similarity score times 100 is truncated before comparing, so 0.957 becomes
                // 95 and passes while 0.949 becomes 94 and fails; the frame must also have the
                // landscape ratio. An accepted frame is watermarked directly, without the scanner
                // flag used in the other layout.
                if ((int) (StringSimilarity.score(currFields, pastFields) * 100) >= 95 && ratio >= 1.34 && ratio < 1.8) {
                    ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                    scanner.applyWatermark(bitmap);
                    callback.markSideDone(result);
                } else {
                    this.dataPoint.name1 = result.getName1();
                    this.dataPoint.name2 = result.getName2();
                    this.dataPoint.address1 = result.getAddress1();
                }
            }
        }
    }

    /**
     * Builds a detector with the activity as context, no tracking and all landmarks, and releases
     * it right after one detection. Only the face at index 0 of the SparseArray is used, and the
     * crop is made only when its box lies inside the bitmap, as a face partly out of frame can
     * have a negative position. Returns the path from scanner.saveBitmapToFile, or "" when nothing
     * is saved.
     */
    public final String detectFace(Bitmap bitmap) {
        String filePath = "";
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        FaceDetector detector = new FaceDetector.Builder(activity)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();
        SparseArray<Face> faces = detector.detect(frame);
        detector.release();
        if (faces.size() > 0) {
            Face thisFace = faces.valueAt(0);
            int left = (int) thisFace.getPosition().x;
            int top = (int) thisFace.getPosition().y;
            int width = (int) thisFace.getWidth();
            int height = (int) thisFace.getHeight();
            if (bitmap != null && left >= 0 && top >= 0 && width >= 0 && height >= 0
                    && top + height <= bitmap.getHeight() && left + width < bitmap.getWidth()) {
                // Crops the face region out of the frame into a new bitmap before saving.
                bitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
                filePath = scanner.saveBitmapToFile(bitmap);
            }
        }
        return filePath;
    }

    /**
     * Use this constructor when detectFace will run, as it supplies the activity the detector
     * needs as its context.
     */
    public FrontSideParser(IdScanDetector scanner, IDScannerActivity activity, OctusResult result, ResultCallback callback) {
        this.scanner = scanner;
        this.callback = callback;
        this.result = result;
        this.activity = activity;
    }

    /**
     * Leaves activity null, which detectFace would pass to FaceDetector.Builder as its context.
     */
    public FrontSideParser(IdScanDetector scanner, OctusResult result, ResultCallback callback) {
        this.scanner = scanner;
        this.callback = callback;
        this.result = result;
    }

    /**
     * Parses OCR text from the front of an Aadhaar card into number, name, gender and date of
     * birth, and accepts the side only when name and gender match the previous scan.
     */
    public void parseAadhaarFrontSide(String recognizedText, Bitmap bitmap, TempDataPoint tempData) {
        // Text that is split into lines; cut before the document number once it is found
        String textBeforeNumber = recognizedText;
        // Kept in a field so the comparison below and the next call share the same previous
        // values.
        this.tempData = tempData;
        String MALE = "MALE";
        String FEMALE = "FEMALE";
        // Any digit in a line rules it out as a name.
        String MATCH_CASE = ".*[0-9].*";
        // A line starting with a lowercase letter or a space is ruled out as a name.
        String ALPHA = "[a-z ].*";
        // A name line is title-case words (initials with a dot allowed), or capitals and spaces,
        // or capitalised words joined by single non-word characters.
        String name = "(^[A-Z](|(\\.)|(([a-z]+|(\\s)[A-Z])))*$)|(^([A-Z]((\\s)|[A-Z]+))*$)|(^[A-Z]((?!\\s))([a-z])*((\\W)?[A-Z]((\\.)|[a-z]+))*$)";
        String char_limit = ".*[!@#$%&*();:_+=|<>?{}\\[\\]~-].*";
        String possible_father = "Father";
        String possible_male = "MALE";
        String date = "((\\d{2}(-)){2}\\d{4})";
        String dateWitOut = "((\\d{2}(/)){2}\\d{4})";
        // Three groups of four digits, e.g. 1234 5678 9012; the 16-digit form below is four such
        // groups, and this pattern also matches its first twelve digits.
        String aadharnumber = "((\\d{4}( )){2}\\d{4})";
        String aadharnumber1 = "((\\d{4}( )){3}\\d{4})";

        String yob = "\\d{4}";
        String yobPrefix = "YOB";
        String yobSuffix = "BIRTH";

        // Cleared so a name from an earlier frame cannot satisfy the completion check unless this
        // frame yields one.
        result.setName1("");

        Pattern datePatternWitOut = Pattern.compile(dateWitOut);
        Pattern datepattern = Pattern.compile(date);
        Pattern aadharpattern = Pattern.compile(aadharnumber);
        Pattern aadharpattern1 = Pattern.compile(aadharnumber1);
        Pattern maskpattern = Pattern.compile("((X{4}( )){2}\\d{4})");
        Pattern femalepattern = Pattern.compile(FEMALE);
        Pattern malepattern = Pattern.compile(MALE);
        Pattern yob_pattern = Pattern.compile(yob);

        Matcher dateMatcherWitOut = datePatternWitOut.matcher(recognizedText);
        Matcher dateMatcher = datepattern.matcher(recognizedText);
        Matcher aadharmatcher = aadharpattern.matcher(recognizedText);
        Matcher aadharmatcher1 = aadharpattern1.matcher(recognizedText);
        // Mask and gender are matched on upper-cased text, so "Male" and lowercase x's are found
        // too.
        Matcher maskmatcher = maskpattern.matcher(recognizedText.toUpperCase());
        Matcher femalematcher = femalepattern.matcher(recognizedText.toUpperCase());
        Matcher malematcher = malepattern.matcher(recognizedText.toUpperCase());

        // FEMALE is tried first because MALE is a substring of it; the gender is stored
        // upper-case.
        if (femalematcher.find()) {
            String gender = femalematcher.group();
            gender = gender.trim();
            result.setGender(gender);
        } else if (malematcher.find()) {
            String gender = malematcher.group();
            gender = gender.trim();
            result.setGender(gender);
        }

        // Every date overwrites the birth date: the last dash date wins if any, else the last
        // slash date, and a Year of Birth line below overrides both.
        while (dateMatcherWitOut.find()) {
            String dob = dateMatcherWitOut.group();
            dob = dob.trim();
            result.setDateOfBirth(dob);
        }

        while (dateMatcher.find()) {
            String dob = dateMatcher.group();
            dob = dob.trim();
            result.setDateOfBirth(dob);
        }

        if (aadharmatcher.find()) {
            scanner.activity.setIdTypeFrontSide("Aadhaar Card");
            String doc_number = aadharmatcher.group();
            doc_number = doc_number.trim();
            String match = scanner.maskRequired;
            // With masking off the full number is stored. Otherwise number1 becomes the masked
            // form with the last group, "1234 5678 9012" giving "XXXX XXXX 9012", and number2
            // keeps the full number.
            if (scanner.maskRequired.equals(Utility.Status.NO.toString())) {
                result.setDocumentNumber1(doc_number);
            } else {
                doc_number = aadharmatcher.group();
                String doc_number_temp = doc_number.substring(doc_number.lastIndexOf(" ") + 1, doc_number.length());
                if (doc_number_temp.length() == 4) {
                    String masked_number = "XXXX XXXX " + doc_number_temp;
                    result.setDocumentNumber1(masked_number);
                    result.setDocumentNumber2(doc_number.trim());
                }
            }
            // Cutting here limits the name search to the lines above the number.
            textBeforeNumber = recognizedText.substring(0, aadharmatcher.start());
        }

        // A number already masked on the card is stored as read; status "X, X" later skips masking
        // the image again.
        if (maskmatcher.find()) {
            scanner.activity.setIdTypeFrontSide("Aadhaar Card");
            String masked_number = maskmatcher.group();
            masked_number = masked_number.trim();
            result.setDocumentNumber1(masked_number);
            result.setAadhaarMaskStatus("X, X");
            textBeforeNumber = recognizedText.substring(0, maskmatcher.start());
        }

        // A 16-digit number goes to number2 and sets the scanner's addressOnLeft flag.
        if (aadharmatcher1.find()) {
            String doc_number = aadharmatcher1.group();
            doc_number = doc_number.trim();
            result.setDocumentNumber2(doc_number);
            scanner.addressOnLeft = true;
            boolean addressOnLeft = scanner.addressOnLeft;
        }

        String[] arrOfStr = textBeforeNumber.split("\\r\\n|\\n");
        // Matched as case-insensitive substrings; "male" also blanks lines containing FEMALE, and
        // the loop bound of 11 equals the array length.
        String[] words = {"Government of India", "TeT-3TH T f", "goven", "india", "dob", "male",
                "govor", "GOVER", "MERA", "MERI", "PEHACHAN"};
        if (arrOfStr.length > 0) {
            for (int i = 0; i < arrOfStr.length; i++) {
                String iterationString = arrOfStr[i];
                for (int j = 0; j < 11; j++) {
                    String noWords = words[j];
                    if (arrOfStr[i].toUpperCase().contains(noWords.toUpperCase())) {
                        arrOfStr[i] = "";
                    }
                }

                // On a Year of Birth or YOB line the first four-digit run becomes the birth date,
                // e.g. "Year of Birth : 1985" gives "1985". Gender "NA" fills a missing gender so
                // the completion check can still pass.
                if (arrOfStr[i].contains("Year of Birth") || arrOfStr[i].toUpperCase().contains(yobPrefix)) {
                    Matcher mn1 = yob_pattern.matcher(arrOfStr[i]);

                    if (mn1.find()) {
                        String dob = mn1.group();
                        result.setDateOfBirth(dob.trim());
                        if (result.getGender().isEmpty()) {
                            result.setGender("NA");
                        }

                        arrOfStr[i] = "";
                    }

                }

                // Catches lines containing "Government" even when OCR garbles its start.
                if (arrOfStr[i].toUpperCase().contains("MENT")) {
                    arrOfStr[i] = "";
                }

                // Lines holding a slash date or either number form are blanked; dash-date lines
                // are left to the digit rule below.
                Matcher mn2 = datePatternWitOut.matcher(arrOfStr[i]);
                while (mn2.find()) {
                    arrOfStr[i] = "";
                }
                Matcher mn3 = aadharpattern.matcher(arrOfStr[i]);
                while (mn3.find()) {
                    arrOfStr[i] = "";
                }
                Matcher mn4 = aadharpattern1.matcher(arrOfStr[i]);
                while (mn4.find()) {
                    arrOfStr[i] = "";
                }
            }

            for (int i = 0; i < arrOfStr.length; i++) {
                String line = arrOfStr[i];
            }
        }

        ArrayList<String> listString = new ArrayList<String>(Arrays.asList(arrOfStr));
        listString.removeAll(Arrays.asList("", null));

        for (int i = 0; i < listString.size(); i++) {
            String iterationString = listString.get(i);
            // A line survives only if it has no digit, does not start lowercase or with a space,
            // fits the name pattern, has no "Father", MALE, BIRTH or listed symbol, and is longer
            // than 4 characters. "Rahul Sharma" survives; "DOB: 01/01/1990" does not.
            if (Pattern.matches(MATCH_CASE, iterationString)
                    || Pattern.matches(ALPHA, iterationString)
                    || !Pattern.matches(name, iterationString)
                    || iterationString.contains(possible_father)
                    || iterationString.toUpperCase().contains(possible_male)
                    || iterationString.toUpperCase().contains(yobSuffix)
                    || Pattern.matches(char_limit, iterationString)
                    || iterationString.length() <= 4) {

                listString.remove(iterationString);
                i -= 1;
            }
        }

        // Only a single surviving line starting with a capital is taken as the name; otherwise
        // name1 stays empty and the side cannot complete.
        if (listString.size() == 1) {
            Pattern pattern = Pattern.compile("^[A-Z]");
            Matcher matcher1 = pattern.matcher(listString.get(0));
            if (matcher1.find()) {
                String name1 = listString.get(0);
                if (!name1.isEmpty())
                    result.setName1(name1);
            }
        }

        result.setCode(Utility.SubType.OCR.toString());
        result.setDocumentType(Document.ADR.toString());
        result.setIssuingCountry(Country.IN.toString());
        // Acceptance needs name, birth date, number and gender.
        if (!result.getName1().isEmpty() && !result.getDateOfBirth().isEmpty() && !result.getDocumentNumber1().isEmpty()
                && !result.getGender().isEmpty()) {
            Bitmap mutableBitmap = bitmap;
            double bitmapAspectRatio = (double) bitmap.getWidth() / (double) bitmap.getHeight();

            // Name and gender must equal the previous frame's values, ignoring case, and the ratio
            // must lie strictly between 1.34 and 1.80. E.g. a first frame stores "Rahul
            // Sharma"/"MALE"; an identical 1600x1000 frame (1.6) then completes.
            if (result.getName1().equalsIgnoreCase(tempData.name1) && result.getGender().equalsIgnoreCase(tempData.gender)
                    && (bitmapAspectRatio > 1.34 && bitmapAspectRatio < 1.80)) {
                if (!result.getAadhaarMaskStatus().equals("X, X")) {
                    String key = result.getName1();
                    // The masked copy, not the original frame, is the one watermarked below.
                    mutableBitmap = scanner.maskAadhaarNumber(bitmap);
                }

                scanner.applyWatermark(mutableBitmap);
                result.setFrontIdScanStatus("Success");
                callback.markSideDone(result);
            } else {
                // A mismatch saves this frame's name and gender as the reference for the next call
                // and returns.
                tempData.name1 = result.getName1();
                tempData.gender = result.getGender();
                String key = tempData.name1;
                return;
            }
        }

        String name1 = result.getName1();
        String name2 = result.getName2();
        String dob = result.getDateOfBirth();
        String gender = result.getGender();
    }
}
