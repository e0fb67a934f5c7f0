/*
 * Reads fields from OCR text of the front of a Vietnamese identity card into the shared result and
 * the data point. It strips accents to find labels and gender, takes a 12-digit run as the card
 * number and the first two slash dates as birth and expiry, and reads address parts after the
 * "quan" and "thuong tru" labels. It blanks lines holding a label, date or number, and takes a
 * single upper-case line left over as the name. Once all eight checked fields are filled, it
 * watermarks the frame and reports the side done through the callback.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;

import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NidTextParser {
    public IdScanDetector listener;
    public ResultCallback callback;
    public TempDataPoint data;
    public OctusResult result;

    public NidTextParser(IdScanDetector listener, OctusResult result, ResultCallback callback){
        this.listener = listener;
        this.callback = callback;
        this.result = result;
    }


    public void parseFields(String text, Bitmap bitmap, TempDataPoint data) {
        this.data = data;
        String dob = null;
        String exp = null;
        // Gender is cleared on every call, so it only stays filled when this frame's text names
        // it.
        result.setGender("");
        String rawText = text;
        // NFD splits each accented letter into a base letter plus combining marks, and removing
        // the marks leaves unaccented text for the label checks; rawText keeps the original for
        // the number and date searches.
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        text = pattern.matcher(text).replaceAll("");

        if (text.contains("Gidi tinh: Nu") || text.contains("Nu")) {
            result.setGender("nữ");
        } else if (text.contains("Gidi tinh: Nam")){
            result.setGender("Nam");
        }

        Pattern dateRegex = Pattern.compile("((\\d{2}(/)){2}\\d{4})");
        Pattern nidRegex = Pattern.compile("(\\d{12})");

        Matcher dateMatcher = dateRegex.matcher(rawText);
        Matcher nidMatcher = nidRegex.matcher(rawText);

        int count = 0;
        if (nidMatcher.find()) {
            String value = nidMatcher.group().trim();
            result.setDocumentNumber1(value);
            listener.activity.setIdTypeFrontSide("chứng minh nhân dân");
        }
        // Collects at most the first two dd/mm/yyyy dates in reading order; a third is never
        // examined.
        while (dateMatcher.find() && count < 2) {
            String value = dateMatcher.group(0);
            if (count == 0) {
                dob = value;
            } else if (count == 1) {
                exp = value;
            }
            count++;
        }

        if (dob != null && exp != null) {
            // The dates are ordered by year alone. For 12/03/1990 and 12/03/2030, 1990 < 2030, so
            // the first becomes the birth date and the second the expiry. Equal strings are
            // skipped, and equal years with different days make the first-read date the expiry.
            if (dob.length() == 10 && exp.length() == 10 && !dob.equalsIgnoreCase(exp)) {
                String d1 = dob.substring(6, 10);
                String dExp = exp.substring(6, 10);
                int a = Integer.parseInt(d1);
                int b = Integer.parseInt(dExp);
                // The earlier year is the date of birth, the later one the expiry date
                if (a < b) {
                    this.data.dateOfBirth = dob;
                    dob = exp;
                } else {
                    this.data.dateOfBirth = exp;
                }
                this.data.expiryDate = dob;
                result.setDateOfBirth(this.data.dateOfBirth);
                result.setExpiryDate(this.data.expiryDate);
            }
        }

        String[] idArray = {"CHUNG MINH NHAN DAN", "CAN CUOC CONG DAN", "Ho va ten:"};
        String[] lines = rawText.split("\\r\\n|\\n");

        if (lines.length > 0) {
            // For every line and each of the three labels, the line's unaccented form is built in
            // rawText for the checks, and rawText is put back afterwards. Lines holding a label, a
            // date or a 12-digit number are blanked, so only candidate name lines survive.
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                for (int j = 0; j < 3; j++) {
                    String part = idArray[j];
                    Normalizer.Form form1 = Normalizer.Form.NFD;
                    String original = rawText;
                    rawText = Normalizer.normalize(lines[i], form1);
                    Pattern pattern1 = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
                    rawText = pattern1.matcher(rawText).replaceAll("");

                    if (rawText.toUpperCase().contains(part.toUpperCase())) {
                        lines[i] = "";
                    }

                    if (rawText.contains("quan")) {
                        int quanIndex = rawText.indexOf("quan");
                        // The index comes from the stripped line but is applied to lines[i]; with
                        // accents removed the lengths can differ, so these offsets only line up
                        // when the line had no combining marks. A line ending at the label gives
                        // an empty value.
                        String quan = lines[i].substring(Math.min(quanIndex + 5, rawText.length()), rawText.length());
                        result.setAddress1(quan);
                    }

                    if (rawText.contains("thuong tru")) {
                        int truIndex = rawText.indexOf("tru");
                        // Skips "tru" plus one following character; the offsets come from the
                        // stripped line, as with the "quan" value.
                        String add2str = lines[i].substring(Math.min(truIndex + 4, rawText.length()), rawText.length());
                        result.setAddress2(add2str);
                    }

                    while (dateRegex.matcher(lines[i]).find()) {
                        lines[i] = "";
                    }
                    while (nidRegex.matcher(lines[i]).find()) {
                        lines[i] = "";
                    }
                    rawText = original;
                }
            }
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
            }
        }

        ArrayList<String> list = new ArrayList<>(Arrays.asList(lines));
        String[] removals = {"", null};
        list.removeAll(Arrays.asList(removals));

        // Drops any line containing a lowercase letter or of three characters or fewer, leaving
        // upper-case candidates; i is stepped back after each removal so the line moving into its
        // place is not skipped.
        for (int i = 0; i < list.size(); i++) {
            String string= list.get(i);
            if (Pattern.matches("[!@#$%&*()_+=|<>?{}\\\\[\\\\]~-]", string) || string.length() <=3 || Pattern.matches(".*[a-z].*", string)) {
                list.remove(string);
                i--;
            }
        }

        String nameX = "";
        String name = "";

        // A name is taken only when exactly one line is left and it is letters and spaces with at
        // most one dot. "NGUYEN VAN A" gives name1 "NGUYEN" and name2 "VAN A"; a line with only a
        // trailing space after the word gives name2 "NA"; a single word with no space sets
        // neither.
        if (list.size() == 1) {
            if (Pattern.matches("^[\\p{L}\\s]{1,}[\\.]{0,1}[\\p{L}\\s]{0,}$", list.get(0))) {
                nameX = list.get(0);
                int sindex = nameX.indexOf(' ');
                if (sindex > 0) {
                    name = nameX.substring(0, sindex).trim();
                    result.setName1(name);
                    if (nameX.substring(sindex, nameX.length()).trim().length() > 0) {
                        String lastname = nameX.substring(sindex, nameX.length()).trim();
                        result.setName2(lastname);
                    } else {
                        result.setName2("NA");
                    }
                }
            }
        }
        // These identifying fields are set on every call, whether or not any value was read.
        result.setCode1("chứng minh nhân dân");
        result.setIssuingCountry(Country.VN.toString());
        result.setCode(Utility.SubType.OCR.toString());
        result.setDocumentType(Document.NID.toString());

        // Completion needs all eight fields non-empty, counting values kept from earlier calls;
        // only then is the frame watermarked and the front side reported done.
        if (!result.getName1().isEmpty() && !result.getDateOfBirth().isEmpty() && !result.getName2().isEmpty() && !result.getDocumentNumber1().isEmpty()
        && !result.getAddress1().isEmpty() && !result.getAddress2().isEmpty() && !result.getExpiryDate().isEmpty() && !result.getGender().isEmpty()) {
            listener.applyWatermark(bitmap);
            result.setFrontIdScanStatus("Success");
            callback.markSideDone(result);
        }
    }
}
