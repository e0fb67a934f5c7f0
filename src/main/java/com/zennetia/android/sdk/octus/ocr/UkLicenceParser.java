/*
 * Extracts UK driving licence fields from OCR text and writes them to both the caller's
 * TempDataPoint and the shared OctusResult, then tells the scan host when the required fields are
 * set. Regexes over the whole text pick out a date followed by place text, a line tagged "4b" and
 * a licence number. Meanwhile a line-by-line copy of the text is blanked wherever a label or one
 * of those patterns appears. The first two surviving lines give the names, and the expiry is
 * finally fixed to "NA" before the completion check.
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

public class UkLicenceParser {

    public ResultCallback callback;
    public IdScanDetector host;
    public OctusResult octusResult;
    public TempDataPoint parsedFields;

    public UkLicenceParser(IdScanDetector host, OctusResult octusResult, ResultCallback callback) {
        this.host = host;
        this.callback = callback;
        this.octusResult = octusResult;
    }

    public void parseLicence(String info, Bitmap documentBitmap, TempDataPoint parsedData) {
        this.parsedFields = parsedData;
        // The front side is labelled a UK licence only when the text holds both markers; parsing
        // continues either way.
        if (info.contains("DRIVING LICENCE") && info.contains("COUNTRY_UK")) {
            this.host.activity.setIdTypeFrontSide("Uk Driving Licence");
        }

        // A "DD-DD-DD" date, one whitespace, then a letter and the rest of the line. For "01-02-85
        // UNITED KINGDOM" the first 8 characters become the birth date and the remainder, " UNITED
        // KINGDOM" with its leading space, becomes the country.
        final Pattern datePat2 = Pattern.compile("((\\d{2}(-)){2}\\d{2}\\s[a-zA-Z].*)");
        // (.) accepts any separator, as in "01.02.1985 UNITED KINGDOM": indices 0 to 9 give the
        // date and index 11 onward the country, skipping the single whitespace at index 10.
        final Pattern datePat3 = Pattern.compile("((\\d{2}(.))\\d{2}(.)\\d{4}\\s[a-zA-Z].*)");

        // Five letters, six digits, a letter, then the rest of the line; the whole match is kept
        // as documentNumber1.
        final Pattern licenceNoPat = Pattern.compile("[a-zA-Z]{5}\\d{6}[a-zA-Z].*");
        // Matches text holding "4b" as a standalone token; applied to a single line, it blanks any
        // line with that token.
        final Pattern date4b = Pattern.compile("^(?=.*\\b4b\\b).*$");

        final Matcher datesMatch2 = datePat2.matcher(info);
        final Matcher datesMatch3 = datePat3.matcher(info);

        final Matcher licenceNoMatch = licenceNoPat.matcher(info);
        final Matcher date4bMatch = date4b.matcher(info);

        final String[] lines = info.split("\\r\\n|\\n");

        // Labels are already upper case because each line is upper-cased before the contains test;
        // "9." blanks any line containing that text.
        final String[] residualFields = {"DRIVING", "LICENCE", "COUNTRY_UK", "DVLA", "9."};

        if (lines.length > 0) {
            for (int i = 0; i < lines.length; i++) {
                // The bound 5 equals residualFields.length; a blanked line matches none of the
                // patterns, so each while loop ends after one pass at most.
                for (int j = 0; j < 5; j++) {
                    String str1 = residualFields[j];
                    if (lines[i].toUpperCase().contains(str1)) {
                        lines[i] = "";
                    }
                    while (datePat3.matcher(lines[i]).find()) {
                        lines[i] = "";
                    }
                    while (datePat2.matcher(lines[i]).find()) {
                        lines[i] = "";
                    }
                    while (date4b.matcher(lines[i]).find()) {
                        lines[i] = "";
                    }
                    while (licenceNoPat.matcher(lines[i]).find()) {
                        lines[i] = "";
                    }
                }

            }
            for (int i = 0; i < lines.length; i++) {
            }
        }

        // For each pattern the last match in the text wins; datePat3 results are applied after
        // datePat2 ones, so they win when both occur.
        while (datesMatch2.find()) {
            String stringDate = datesMatch2.group().trim();
            String dobFinal = stringDate.substring(0, 8);
            String country = stringDate.substring(8, stringDate.length());
            this.parsedFields.dateOfBirth = dobFinal;
            this.octusResult.setDateOfBirth(dobFinal);
            this.octusResult.setCountry(country);
        }

        while (datesMatch3.find()) {
            String stringDate2 = datesMatch3.group().trim();
            String dobFinal2 = stringDate2.substring(0, 10);
            String country2 = stringDate2.substring(11, stringDate2.length());
            this.parsedFields.dateOfBirth = dobFinal2;
            this.octusResult.setDateOfBirth(dobFinal2);
            this.octusResult.setCountry(country2);
        }

        // The expiry found here is overwritten with "NA" near the end of this method.
        while (date4bMatch.find()) {
            String strExpiryDate = date4bMatch.group();
            this.parsedFields.expiryDate = strExpiryDate;
            this.octusResult.setExpiryDate(strExpiryDate);
        }

        while (licenceNoMatch.find()) {
            String doc1 = licenceNoMatch.group();
            this.parsedFields.documentNumber1 = doc1;
            this.octusResult.setDocumentNumber1(doc1);
        }

        // Copied into an ArrayList because Arrays.asList is fixed-size; every empty or null entry
        // is then dropped.
        List<String> lines1 = new ArrayList<String>(Arrays.asList(lines));
        lines1.removeAll(Arrays.asList(new String[]{"", null}));


        for (int k = 0; k < lines1.size(); k++) {
            final String line = lines1.get(k);

            // Drops lines with a lowercase letter, any of the listed symbols anywhere, or fewer
            // than five characters; stepping k back stops the line that shifted into slot k from
            // being skipped.
            if (Pattern.matches(".*[a-z].*", lines1.get(k))
                    || Pattern.matches(".*[!@#$%&*();:_+=|<>?{}\\[\\]~-].*", lines1.get(k))
                    || lines1.get(k).length() < 5)
            {
                lines1.remove(line);
                k--;

            }
        }

        // The names need two surviving lines; with fewer, this call does not set name1 or name2.
        if (lines1.size() >= 2) {
            String firstLine = lines1.get(0) == null ? " " : lines1.get(0);
            String secondLine = lines1.get(1) == null ? " " : lines1.get(1);

            // name2 is the last run of capital letters on the first line: "1. CITIZEN" splits into
            // "" and "CITIZEN", the empty piece is skipped and name2 becomes "CITIZEN". name1
            // comes from the second line the same way.
            String[] eachWord = firstLine.split("[^A-Z]+");
            for (String f : eachWord) {
                if (!f.isEmpty()) {
                    this.parsedFields.name2 = f;
                }
                this.octusResult.setName2(this.parsedFields.name2);
            }

            String[] eachWord2 = secondLine.split("[^A-Z]+");
            for (String f : eachWord2) {
                if (!f.isEmpty()) {
                    this.parsedFields.name1 = f;
                }
                this.octusResult.setName1(this.parsedFields.name1);
            }
        }

        // Set on every call, so the expiry test in the completion check below always passes on
        // this path.
        this.octusResult.setExpiryDate("NA");
      this.octusResult.setCode(Utility.SubType.OCR.toString());
      this.octusResult.setDocumentType(Document.DRV.toString());
      this.octusResult.setIssuingCountry(Country.GB.toString());


        // Completion needs both names, the birth date and the licence number; the callback must be
        // the IdScanDetector itself for the cast to succeed.
        if(!octusResult.getName1().isEmpty() && !octusResult.getDateOfBirth().isEmpty()
                && !octusResult.getName2().isEmpty() && !octusResult.getDocumentNumber1().isEmpty()
                && !octusResult.getExpiryDate().isEmpty()){
            this.host.applyWatermark(documentBitmap);
            ((IdScanDetector) this.callback).markSideDone(this.octusResult);
        }


    }


}
