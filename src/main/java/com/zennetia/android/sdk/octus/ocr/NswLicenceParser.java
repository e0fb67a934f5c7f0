/*
 * Extracts New South Wales driver licence fields from OCR text and publishes them to the shared
 * OctusResult, then tells the scan host once the key fields are filled. parseLicence runs regexes
 * over the whole text to find the licence number, the 8-digit card number and the first two "DD
 * MMM YYYY" dates. Meanwhile a line-by-line copy of the text is blanked wherever a label or one of
 * those patterns appears. The first surviving line supplies the names and the lines after it the
 * address. Results go into the caller's TempDataPoint first and are then copied to octusResult, so
 * parsedData must be non-null.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;

import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the host detector, the result object it fills and the completion callback; parsedFields is
 * set only when parseLicence runs.
 */
public class NswLicenceParser {
    public ResultCallback callback;
    public IdScanDetector host;
    public OctusResult octusResult;
    public TempDataPoint parsedFields;

    public NswLicenceParser(IdScanDetector host, OctusResult octusResult, ResultCallback callback) {
        this.host = host;
        this.callback = callback;
        this.octusResult = octusResult;
    }

    public void parseLicence(String info, Bitmap documentBitmap, TempDataPoint parsedData) {
        this.parsedFields = parsedData;

        // Licence number shape: one digit, then three groups of three digits, each preceded by one
        // space, such as "1 234 567 890".
        Pattern driverLicenceNo = Pattern.compile("((\\d( ){1})\\d{3}( ){1}\\d{3}( )\\d{3})");
        Pattern cardNumber = Pattern.compile("\\d{8}");
        // Dates look like "05 JUN 2032": 2 digits, space, 3 capitals, space, 4 digits, 11
        // characters in all, which the length check below relies on; the year sits at indices 7 to
        // 10.
        Pattern datePat = Pattern.compile("((\\d{2}( ))[A-Z]{3}( )\\d{4})");

        Matcher driverLicenceNoMatch = driverLicenceNo.matcher(info);
        Matcher cardNumberMatch = cardNumber.matcher(info);
        Matcher datesMatch = datePat.matcher(info);
        // lines is a separate array, so blanking its entries below does not affect the three
        // matchers, which scan the full text.
        String[] lines = info.split("\\r\\n|\\n");

        String[] residualFields = {"Driver LICence", "Lcence No", "New South Wales, Australia", "Australia", "Expiry Date", "Date of Birth", "Card Number", "Donor", "Licence Class", "New South Wales"};
        if (lines.length > 0) {
            for (int i = 0; i < lines.length; i++) {
                // The bound 10 equals residualFields.length. Label tests ignore case, and a
                // blanked line matches none of the patterns, so each while loop runs at most once.
                for (int j = 0; j < 10; j++) {
                    String str1 = residualFields[j];
                    if (lines[i].toUpperCase().contains(str1.toUpperCase())) {
                        lines[i] = "";
                    }
                    while (cardNumber.matcher(lines[i]).find()) {
                        lines[i] = "";
                    }
                    while (driverLicenceNo.matcher(lines[i]).find()) {
                        lines[i] = "";
                    }
                    while (datePat.matcher(lines[i]).find()) {
                        lines[i] = "";
                    }
                }

            }
            for (int i = 0; i < lines.length; i++) {
            }
        }

        String nameLine = null;

        // Each match overwrites the previous one, so the last 8-digit run in the text is kept as
        // documentNumber2; any match also marks the front side as an NSW licence.
        while (cardNumberMatch.find()) {
            this.host.activity.setIdTypeFrontSide("New south wales Driving Licence");
            String stringCardNo = cardNumberMatch.group().trim();

            this.parsedFields.documentNumber2 = stringCardNo;

        }

        // As with the card number, the last licence-number match wins.
        while (driverLicenceNoMatch.find()) {
            this.host.activity.setIdTypeFrontSide("New south wales Driving Licence");
            String stringDriverLicence = driverLicenceNoMatch.group();

            this.parsedFields.documentNumber1 = stringDriverLicence;

        }

        String expiryDate = null;
        String birthDate = null;
        int countLimits2 = 0;

        // Only the first two dates in text order are kept, provisionally as expiry and then birth
        // date.
        while (datesMatch.find() && countLimits2 < 2) {
            String stringDate = datesMatch.group(0);
            if (countLimits2 == 0) {
                expiryDate = stringDate;
            } else if (countLimits2 == 1) {
                birthDate = stringDate;
            }
            countLimits2++;
        }

        // Both dates are written only when both were found, both have the 11-character form and
        // they differ; otherwise dateOfBirth and expiryDate keep the values the caller's object
        // already held.
        if (expiryDate != null && birthDate != null
                && expiryDate.length() == 11 && birthDate.length() == 11
                && !expiryDate.equalsIgnoreCase(birthDate)) {


            // The date with the earlier year is the date of birth, the other one the expiry date
            if (Integer.parseInt(expiryDate.substring(7, 11)) < Integer.parseInt(birthDate.substring(7, 11))) {

                // Example: first "14 FEB 1990", second "05 JUN 2032"; 1990 < 2032, so the first
                // becomes the birth date and the second the expiry. With equal years the second
                // date is taken as the birth date.
                this.parsedFields.dateOfBirth = expiryDate;
                expiryDate = birthDate;

            } else {

                this.parsedFields.dateOfBirth = birthDate;
            }

            this.parsedFields.expiryDate = expiryDate;
        }

        // Arrays.asList is fixed-size, so it is copied into an ArrayList before removeAll drops
        // every empty or null entry.
        List<String> lines1 = new ArrayList<String>(Arrays.asList(lines));
        lines1.removeAll(Arrays.asList(new String[]{"", null}));

        if (lines1.size() >= 1) {
            // nameLine is captured before the filter below runs, so it may be a line that the
            // filter later removes.
            nameLine = lines1.get(0);

            for (int k = 0; k < lines1.size(); k++) {
                final String line = lines1.get(k);


                // Drops lines with any lowercase letter or of five characters or fewer. Stepping k
                // back after a removal stops the line that shifted into slot k from being skipped;
                // removal by value hits this entry, since any earlier equal line would already
                // have been removed.
                if (Pattern.matches(".*[a-z].*", lines1.get(k))
                        || Pattern.matches("[!@#$%&*()_+=|<>?{}\\\\[\\\\]~-]", lines1.get(k))
                        || lines1.get(k).length() <= 5)

                {
                    lines1.remove(line);
                    k--;
                }

            }

            if (lines1.size() >= 2) {
                String strAdd1 = lines1.get(0) == null ? " " : lines1.get(0);
                String strAdd2 = lines1.get(1) == null ? " " : lines1.get(1);

                // name2 is the last run of capital letters in nameLine: "JANE Q CITIZEN" gives
                // "CITIZEN"; empty pieces from the split are skipped.
                String[] eachWord1 = nameLine.split("[^A-Z]+");
                for (String f1 : eachWord1) {
                    if (!f1.isEmpty()) {

                        this.parsedFields.name2 = f1;

                    }
                }
                // The first line less its last word (the surname above) is name1.
                String[] eachWord = nameLine.split("\\s+\\S+$");
                // For "JANE Q CITIZEN" this yields "JANE Q"; a one-word line does not match the
                // split, so name1 becomes the whole line, equal to name2.
                for (String f : eachWord) {
                    if (!f.isEmpty()) {

                        this.parsedFields.name1 = f;

                    }
                }

                // The loop body does not depend on i: address1 is set to the first two surviving
                // lines whenever the list holds at least four lines.
                for (int i = 2; i < lines1.size() - 1; i++) {
                    if (lines1.get(i).length() != 0) {

                        this.parsedFields.address1 = strAdd1 + ", " + strAdd2;
                    }
                }

            }

        }

        // Fields this call did not set are copied with whatever value parsedData already held.
        this.octusResult.setDocumentNumber1
                (this.parsedFields.documentNumber1);
        this.octusResult.setName1
                (this.parsedFields.name1);
        this.octusResult.setName2
                (this.parsedFields.name2);
        this.octusResult.setDateOfBirth
                (this.parsedFields.dateOfBirth);
        this.octusResult.setExpiryDate
                (this.parsedFields.expiryDate);
        this.octusResult.setDocumentNumber2
                (this.parsedFields.documentNumber2);
        this.octusResult.setCode(Utility.SubType.OCR.toString());
        this.octusResult.setDocumentType(Document.DRV.toString());
        // The address is taken from the first two surviving lines after the name line (when that
        // line survived), but only when two such lines remain.
        int first = lines1.indexOf(nameLine) + 1;
        // Example: with the name line at index 0 of three survivors, first is 1 and 3 > 2, so
        // survivors 1 and 2 become the address; a filtered-out name line gives indexOf -1 and
        // first 0.
        if(lines1.size() > first + 1){
            this.octusResult.setAddress1
                    (lines1.get(first) == null ? " " : lines1.get(first));
            this.octusResult.setAddress2
                    (lines1.get(first + 1) == null ? " " : lines1.get(first + 1));
        }
        this.octusResult.setState("NEW SOUTH WALES");
        this.octusResult.setIssuingCountry(Country.AU.toString());

        // The side counts as done only when both names, the birth date, the licence number and the
        // expiry are non-empty; the address is not required. The callback must be the
        // IdScanDetector itself for the cast to succeed, and the watermark is applied before
        // markSideDone.
        if(!octusResult.getName1().isEmpty() && !octusResult.getDateOfBirth().isEmpty()
                && !octusResult.getName2().isEmpty() && !octusResult.getDocumentNumber1().isEmpty()
                && !octusResult.getExpiryDate().isEmpty()){
            this.host.applyWatermark(documentBitmap);
            ((IdScanDetector) this.callback).markSideDone(this.octusResult);
        }
    }
}
