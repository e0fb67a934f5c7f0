/*
 * Reads a PAN card's number, birth date and two name lines from OCR text, frame after frame. Each
 * value is first stored in the data point and is only accepted into the result and the
 * extractedValues map when a later call reads the same value. Name lines are what remains after
 * blanking keyword, date and number lines and dropping lines with lowercase letters, digits or
 * punctuation. When an image is given, it also posts a glare hint. Once all four values are
 * confirmed and the image has a card-like shape, it watermarks the frame and reports the side
 * done.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;

import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;
import com.scanlibrary.ScanActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanTextParser {
    public IdScanDetector listener;
    public ResultCallback callback;
    public TempDataPoint data;
    /**
     * Confirmed values by key: 1 document number, 2 birth date, 3 first name, 4 second name. The
     * map lives as long as this parser, so confirmations gather across frames and are never
     * removed.
     */
    public HashMap<Integer, String> extractedValues = new HashMap<>();
    public IDScannerActivity activity;
    public OctusResult result;
    public PanTextParser(IdScanDetector listener, IDScannerActivity activity, OctusResult result, ResultCallback callback) {
        this.listener = listener;
        this.activity = activity;
        this.callback = callback;
        this.result = result;
    }

    public void parseFields(String text, Bitmap bitmap, TempDataPoint data) {
        this.data = data;

        // Date formats are tried in order: dd/mm/yyyy, then dd-mm-yyyy, then d/m/yyyy. Only the
        // first match of the first format that matches is used.
        Pattern dateRegex1 = Pattern.compile("((\\d{2}(/)){2}\\d{4})");
        Pattern dateRegex2 = Pattern.compile("((\\d{2}(-)){2}\\d{4})");
        Pattern dateRegex3 = Pattern.compile("((\\d{1}(/)){2}\\d{4})");
        Pattern panRegex = Pattern.compile("[a-zA-Z]{5}\\d{4}[a-zA-Z]");
        Pattern panRegex1 = Pattern.compile("\\b[A-Z]{5,6}[0-9]{3,4}[A-Z]\\b");

        String panRegexStrCor1 = "";
        Matcher dateMatcher1 = dateRegex1.matcher(text);
        Matcher dateMatcher2 = dateRegex2.matcher(text);
        Matcher dateMatcher3 = dateRegex3.matcher(text);
        Matcher panMatcher = panRegex.matcher(text);
        Matcher panMatcher1 = panRegex1.matcher(text);
        String documentNumber1 = "";
        String exp;
        // A value is only accepted once it is read the same in two consecutive frames
        if (dateMatcher1.find()) {
            exp = dateMatcher1.group();
            if (exp.equals(this.data.dateOfBirth)) {
                extractedValues.put(2, this.data.dateOfBirth);
                result.setDateOfBirth(this.data.dateOfBirth);
            } else {
                this.data.dateOfBirth = exp;
            }
        } else if (dateMatcher2.find()){
            exp = dateMatcher2.group();
            if (exp.equals(this.data.dateOfBirth)) {
                extractedValues.put(2, this.data.dateOfBirth);
                result.setDateOfBirth(this.data.dateOfBirth);
            } else {
                this.data.dateOfBirth = exp;
            }
        } else if (dateMatcher3.find()) {
            exp = dateMatcher3.group();
            if (exp.equals(this.data.dateOfBirth)) {
                extractedValues.put(2, this.data.dateOfBirth);
                result.setDateOfBirth(this.data.dateOfBirth);
            } else {
                this.data.dateOfBirth = exp;
            }
        }
        // The strict form is five letters, four digits and a letter. The fallback accepts five or
        // six upper-case letters, then three or four digits, and changes only the first O found at
        // index 5 to 8 into a zero: ABCDE12O4F becomes ABCDE1204F.
        if (!panMatcher.find()) {
            if (panMatcher1.find()) {
                StringBuilder str = new StringBuilder().append(panMatcher1.group().toUpperCase());
                int indexOfChar = str.indexOf("O");
                // Replace a letter O read in the digit part of the PAN with a zero
                while (indexOfChar >= 0) {
                    System.out.println(indexOfChar);
                    if (indexOfChar > 4 && indexOfChar < 9) {
                        str.setCharAt(indexOfChar, '0');
                        panRegexStrCor1 = String.valueOf(str);
                        break;
                    }
                    indexOfChar = str.indexOf("O", indexOfChar + 1);
                }
                exp = "parsePanOcrResult: PAN with Correction  " + str;

                // If no O was corrected, panRegexStrCor1 stays empty; an empty number is never
                // confirmed.
                if (!panRegexStrCor1.isEmpty() && panRegexStrCor1.equals(data.documentNumber1)) {
                    extractedValues.put(1, data.documentNumber1);
                    result.setDocumentNumber1( this.data.documentNumber1);
                } else {
                    this.data.documentNumber1 = panRegexStrCor1;
                }
            }
        } else {
            documentNumber1 = panMatcher.group().toUpperCase();
            if(documentNumber1.equals(this.data.documentNumber1)) {
                extractedValues.put(1, this.data.documentNumber1);
                result.setDocumentNumber1(this.data.documentNumber1);
            } else {
                this.data.documentNumber1 = documentNumber1;
            }
        }

        // A line is blanked when its upper-case form contains any listed word or fragment, a
        // dd/mm/yyyy date or a strict PAN, so headings and the values read above are not taken as
        // names.
        String[] str_array = text.split("\\r\\n|\\n");

        String[] idArray = {"INCOME", "TAX", "INDIA", "PERMANENT", "NAME", "FATHER", "DATE", "SIGNATURE", "ALCPA", "ACCOUNT", "NUMBER", "GOVT", "BIRTH", "DEPARTMENT", "OF", "CARD", "HIRCT", "FIKCT", "HIKCT", "HIKT", "HIRT", "HIK CT", "HITRG RC", "FIRCT", "TIRGT", "HIRGTRC", "FIRGT","ATURE","EATT","TTT"};

        if (str_array.length > 0) {
            for (int i = 0; i < str_array.length; i++) {
                String line = str_array[i];
                for (int j = 0; j < 30; j++) {
                    String sequence = idArray[j];
                    if (str_array[i].toUpperCase().contains(sequence))
                        str_array[i] = "";

                    while (dateRegex1.matcher(str_array[i]).find()) {
                        str_array[i] = "";
                    }

                    while (panRegex.matcher(str_array[i]).find()) {
                        str_array[i] = "";
                    }
                }
            }
            for (int i = 0; i < str_array.length; i++) {
                String line = str_array[i];
            }
        }
        ArrayList<String> list = new ArrayList<>(Arrays.asList(str_array));
        String[] removals = {"", null};
        list.removeAll(Arrays.asList(removals));

        // Removes any line with a lowercase letter, digit or listed punctuation, or shorter than
        // five characters; i steps back so the line that moves into its place is checked too.
        for (int i = 0; i < list.size(); i++) {
            String string = list.get(i);
            if (Pattern.matches(".*[a-z0-9].*", string) || Pattern.matches(".*[!@#$%&*();:_+=|<>?{}\\[\\]~-].*", string) || string.length() < 5) {
                list.remove(string);
                i--;
            }
        }

        // When a single line survives and the text mentions incorporation or formation wording,
        // "--" is added as a second entry, so the survivor becomes name1 with "--" as name2.
        if (list.size() == 1) {
            if (text.contains("incorparation") || text.contains("Formation") || text.contains("Formaton") || text.contains("incor paration")) {
                list.add("--");
            }
        }

        String name1 = "";
        String name2 = "";
        // Two lines give one line each. Three give the first line, then the other two joined by a
        // space, so ALPHA, BETA, GAMMA gives ALPHA and BETA GAMMA. Four give two lines each. Any
        // other count leaves both names empty, so nothing is stored for this frame.
        switch (list.size()) {
            case 2:
                if (list.get(0) == null) {
                    name1 = " ";
                } else {
                    name1 = list.get(0);
                }
                if (list.get(1) == null) {
                    name2 = " ";
                } else {
                    name2 = list.get(1);
                }
                break;

            case 3:
                if (list.get(0) == null) {
                    name1 = " ";
                } else {
                    name1 = list.get(0);
                }
                if (list.get(1) == null || list.get(2) == null) {
                    name2 = " ";
                } else {
                    name2 = list.get(1) + " " + list.get(2);
                }
                break;
            case 4:
                if (list.get(0) == null || list.get(1) == null) {
                    name1 = " ";
                } else {
                    name1 = list.get(0) + " " + list.get(1);
                }
                if (list.get(2) == null || list.get(3) == null) {
                    name2 = " ";
                } else {
                    name2 = list.get(2) + " " + list.get(3);
                }
                break;

            default:
                name1 = "";
                name2 = "";
        }


        // Each name is confirmed on its own: a match with the previous stored value records it;
        // otherwise the new value replaces the stored one for the next comparison.
        if (!name1.isEmpty() && !name2.isEmpty()) {
            if (name1.equals(this.data.name1)) {
                extractedValues.put(3, name1);
                result.setName1(name1);
            } else {
                this.data.name1 = name1;
            }

            if (name2.equals(this.data.name2)) {
                extractedValues.put(4, name2);
                result.setName2(name2);
            } else {
                this.data.name2 = name2;
            }
        }

        // The glare hint and the card-shape check below need the frame's image; a frame without
        // one is read but does not end the scan.
        if (bitmap == null) return;
        int width = bitmap.getWidth();
        double height = bitmap.getHeight();

        // Glare is checked on the left half of the card, from 20% of its height down
        int top = (int) (0.2 * height);
        int left = 0;

        // For a 1000 x 600 frame the box starts at y 120 and is 500 x 420, so it ends at 90% of
        // the height and stays inside the bitmap.
        int boxWidth = (int) (width * 0.5);
        int boxHeight = (int) (height * 0.7);

        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, left, top, boxWidth, boxHeight);

        ScanActivity sa = new ScanActivity();
        int glareBright = sa.getGlareDetectedVar(bitmap2);
        String glare = "";

        // Readings of 3000 or more set the hint; otherwise the front error is set to an empty
        // string.
        if (glareBright >= 3000) {
            glare = "Glare detected. Try moving away from direct light";
        }
        activity.setIdErrorFront(glare);


        result.setDocumentType(Document.PAN.toString());
        result.setCode(Utility.SubType.OCR.toString());
        result.setIssuingCountry(Country.IN.toString());

        // Completion needs all four keys plus a width-to-height ratio from 1.34 up to, but not
        // including, 1.8. A 1000 x 600 frame gives about 1.67 and passes, while a portrait frame
        // never does.
        if (extractedValues.size() == 4) {
            double ratio = (double) bitmap.getWidth() / bitmap.getHeight();
            if (ratio >= 1.34 && ratio < 1.8) {
                listener.applyWatermark(bitmap);
                result.setFrontIdScanStatus("Success");
                callback.markSideDone(result);
            }
        } else if (this.data.documentNumber1.isEmpty() || extractedValues.size() >= 4) {
            extractedValues.size();
        }
    }
}
