package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;

import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses OCR text from the front of a card into number, name, gender and date of birth, and
 * accepts the side only when name and gender match the previous scan.
 */
public class FrontSideParser {
    public IdScanDetector scanner;
    public OctusResult result;
    public ResultCallback callback;
    public TempDataPoint tempData;

    public FrontSideParser(IdScanDetector scanner, OctusResult result, ResultCallback callback) {
        this.scanner = scanner;
        this.callback = callback;
        this.result = result;
    }

    public void parseFrontSide(String recognizedTextLicense, Bitmap bitmap, TempDataPoint tempData) {
        // Text that is split into lines; cut before the document number once it is found
        String textBeforeNumber = recognizedTextLicense;
        this.tempData = tempData;
        String MALE = "MALE";
        String FEMALE = "FEMALE";
        String MATCH_CASE = ".*[0-9].*";
        String ALPHA = "[a-z ].*";
        String name = "(^[A-Z](|(\\.)|(([a-z]+|(\\s)[A-Z])))*$)|(^([A-Z]((\\s)|[A-Z]+))*$)|(^[A-Z]((?!\\s))([a-z])*((\\W)?[A-Z]((\\.)|[a-z]+))*$)";
        String char_limit = ".*[!@#$%&*();:_+=|<>?{}\\[\\]~-].*";
        String possible_father = "Father";
        String possible_male = "MALE";
        String date = "((\\d{2}(-)){2}\\d{4})";
        String dateWitOut = "((\\d{2}(/)){2}\\d{4})";
        String aadharnumber = "((\\d{4}( )){2}\\d{4})";
        String aadharnumber1 = "((\\d{4}( )){3}\\d{4})";

        String yob = "\\d{4}";
        String yobPrefix = "YOB";
        String yobSuffix = "BIRTH";

        result.setName1("");

        Pattern datePatternWitOut = Pattern.compile(dateWitOut);
        Pattern datepattern = Pattern.compile(date);
        Pattern aadharpattern = Pattern.compile(aadharnumber);
        Pattern aadharpattern1 = Pattern.compile(aadharnumber1);
        Pattern maskpattern = Pattern.compile("((X{4}( )){2}\\d{4})");
        Pattern femalepattern = Pattern.compile(FEMALE);
        Pattern malepattern = Pattern.compile(MALE);
        Pattern yob_pattern = Pattern.compile(yob);

        Matcher dateMatcherWitOut = datePatternWitOut.matcher(recognizedTextLicense);
        Matcher dateMatcher = datepattern.matcher(recognizedTextLicense);
        Matcher aadharmatcher = aadharpattern.matcher(recognizedTextLicense);
        Matcher aadharmatcher1 = aadharpattern1.matcher(recognizedTextLicense);
        Matcher maskmatcher = maskpattern.matcher(recognizedTextLicense.toUpperCase());
        Matcher femalematcher = femalepattern.matcher(recognizedTextLicense.toUpperCase());
        Matcher malematcher = malepattern.matcher(recognizedTextLicense.toUpperCase());

        // FEMALE is tested first because "MALE" is also found inside "FEMALE".
        if (femalematcher.find()) {
            String gender = femalematcher.group();
            gender = gender.trim();
            result.setGender(gender);
        } else if (malematcher.find()) {
            String gender = malematcher.group();
            gender = gender.trim();
            result.setGender(gender);
        }

        // Each match overwrites the last, so the last slash date wins. Any dash date that follows
        // then overrides it.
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
            if (scanner.maskRequired.equals(Utility.Status.NO.toString())) {
                result.setDocumentNumber1(doc_number);
            } else {
                doc_number = aadharmatcher.group();
                // In masked mode only the last four digits are kept in number 1. The full number
                // goes to number 2.
                String doc_number_temp = doc_number.substring(doc_number.lastIndexOf(" ") + 1, doc_number.length());
                if (doc_number_temp.length() == 4) {
                    String masked_number = "XXXX XXXX " + doc_number_temp;
                    result.setDocumentNumber1(masked_number);
                    result.setDocumentNumber2(doc_number.trim());
                }
            }
            textBeforeNumber = recognizedTextLicense.substring(0, aadharmatcher.start());
        }

        if (maskmatcher.find()) {
            scanner.activity.setIdTypeFrontSide("Aadhaar Card");
            String masked_number = maskmatcher.group();
            masked_number = masked_number.trim();
            result.setDocumentNumber1(masked_number);
            result.setAadhaarMaskStatus("X, X");
            textBeforeNumber = recognizedTextLicense.substring(0, maskmatcher.start());
        }

        // A 16-digit group, four blocks of four, is stored as number 2 and sets addressOnLeft on
        // the scanner.
        if (aadharmatcher1.find()) {
            String doc_number = aadharmatcher1.group();
            doc_number = doc_number.trim();
            result.setDocumentNumber2(doc_number);
            scanner.addressOnLeft = true;
            boolean addressOnLeft = scanner.addressOnLeft;
        }

        String[] arrOfStr = textBeforeNumber.split("\\r\\n|\\n");
        Arrays.toString(arrOfStr);
        String[] words = {"Government of India", "TeT-3TH T f", "goven", "india", "dob", "male",
                "govor", "GOVER", "MERA", "MERI", "PEHACHAN"};
        if (arrOfStr.length > 0) {
            for (int i = 0; i < arrOfStr.length; i++) {
                String iterationString = arrOfStr[i];
                // The bound 11 is the length of words; changing the list needs this limit changed
                // too.
                for (int j = 0; j < 11; j++) {
                    String noWords = words[j];
                    if (arrOfStr[i].toUpperCase().contains(noWords.toUpperCase())) {
                        arrOfStr[i] = "";
                    }
                }

                // A Year of Birth line sets the date of birth to the four-digit year. It sets
                // gender to "NA" when none was found, so the completeness check below can still
                // pass.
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

                if (arrOfStr[i].toUpperCase().contains("MENT")) {
                    arrOfStr[i] = "";
                }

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
        String message = listString.toString();
        // Cleared lines are removed, so the index-based name filter below sees only real text.
        listString.removeAll(Arrays.asList("", null));
        message = listString.toString();

        for (int i = 0; i < listString.size(); i++) {
            String iterationString = listString.get(i);
            // Keeps only lines shaped like a name that have no digits, no special characters, no
            // gender or birth words, and more than four characters.
            if (Pattern.matches(MATCH_CASE, iterationString)
                    || Pattern.matches(ALPHA, iterationString)
                    || !Pattern.matches(name, iterationString)
                    || iterationString.contains(possible_father)
                    || iterationString.toUpperCase().contains(possible_male)
                    || iterationString.toUpperCase().contains(yobSuffix)
                    || Pattern.matches(char_limit, iterationString)
                    || iterationString.length() <= 4) {

                listString.remove(iterationString);
                // Stepping back after remove keeps the loop from skipping the line that shifts
                // into slot i.
                i -= 1;
            }
        }
        message = listString.toString();

        // A name is set only when exactly one candidate line is left; any other count leaves Name1
        // empty and the side is not accepted.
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
        if (!result.getName1().isEmpty() && !result.getDateOfBirth().isEmpty() && !result.getDocumentNumber1().isEmpty()
                && !result.getGender().isEmpty()) {
            Bitmap mutableBitmap = bitmap;
            double bitmapAspectRatio = (double) bitmap.getWidth() / (double) bitmap.getHeight();

            if (result.getName1().equalsIgnoreCase(tempData.name1) && result.getGender().equalsIgnoreCase(tempData.gender)
                    && (bitmapAspectRatio > 1.34 && bitmapAspectRatio < 1.80)) {
                // The number on the image is masked unless the card already showed a printed XXXX
                // mask.
                if (!result.getAadhaarMaskStatus().equals("X, X")) {
                    String key = result.getName1();
                    mutableBitmap = scanner.maskAadhaarNumber(bitmap);
                }

                scanner.applyWatermark(mutableBitmap);
                result.setFrontIdScanStatus("Success");
                ((IdScanDetector) callback).markSideDone(result);
            } else {
                // On a mismatch this scan's name and gender are kept for comparison with the next
                // frame.
                tempData.name1 = result.getName1();
                tempData.gender = result.getGender();
                String key = tempData.name1;
                return;
            }
        }

        String docNumber1 = result.getDocumentNumber1();
        String docNumber2 = result.getDocumentNumber2();
        String name1 = result.getName1();
        String name2 = result.getName2();
        String dob = result.getDateOfBirth();
        String gender = result.getGender();
    }
}
