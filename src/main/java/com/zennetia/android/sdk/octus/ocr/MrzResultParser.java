package com.zennetia.android.sdk.octus.ocr;

import android.text.TextUtils;

import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Utility;
import com.innovatrics.mrz.MrzParser;
import com.innovatrics.mrz.MrzRange;
import com.innovatrics.mrz.MrzRecord;
import com.innovatrics.mrz.types.MrzDocumentCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies the fields of a parsed MRZ record into an OctusResult and ends the
 * scan once all required fields are present.
 */
public class MrzResultParser {

    public ResultCallback listener;
    public OctusResult result;

    public MrzResultParser(IdScanDetector session, OctusResult result, ResultCallback listener) {
        this.listener = listener;
        this.result = result;
    }

    /**
     * Copies the MRZ fields into the result. Names are copied only when they are all capitals and
     * spaces.
     */
    public void parseMrzRecord(MrzRecord record, TempDataPoint tempData) {

        // Parse date of birth → "DD-MM-YYYY" format (with century inference)
        String dateOfBirth = ((record.dateOfBirth.day >= 10 ? record.dateOfBirth.day : "0" + record.dateOfBirth.day) + "-"
                + (record.dateOfBirth.month >= 10 ? record.dateOfBirth.month : "0" + record.dateOfBirth.month) + "-"
                + (record.dateOfBirth.year <= 30 ? "20" + (record.dateOfBirth.year >= 10 ? record.dateOfBirth.year : "0" + record.dateOfBirth.year) : "19" + record.dateOfBirth.year));
        // Parse expiry date → "DD-MM-YYYY" format; an expiry lies near the present, so years
        // below 70 are 20xx and 70 to 99 are 19xx
        String expiryDate = ((record.expirationDate.day >= 10 ? record.expirationDate.day : "0" + record.expirationDate.day) + "-"
                + (record.expirationDate.month >= 10 ? record.expirationDate.month : "0" + record.expirationDate.month) + "-"
                + (record.expirationDate.year < 70 ? "20" + (record.expirationDate.year >= 10 ? record.expirationDate.year : "0" + record.expirationDate.year) : "19" + record.expirationDate.year));
        // Gender from MRZ character


        String gender = String.valueOf(record.sex.mrz);

        // First name (capital letters and spaces only)
        Pattern ptn = Pattern.compile("^[A-Z ]+$");
        Matcher match = ptn.matcher(record.givenNames);
        if (match.find()) {
            result.setName1(record.givenNames);
        }

        // Surname (capital letters and spaces only)
        Pattern ptn1 = Pattern.compile("^[A-Z ]+$");
        Matcher match1 = ptn1.matcher(record.surname);
        if (match1.find()) {
            result.setName2(record.surname);
        }

        // This check rejects dates whose parts did not produce two-digit day and month with a
        // four-digit year.
        if (dateOfBirth.matches("((\\d{2}(-)){2}\\d{4})")) {
            result.setDateOfBirth(dateOfBirth);
        }

        if (expiryDate.matches("((\\d{2}(-)){2}\\d{4})")) {
            result.setExpiryDate(expiryDate);
        }

        // MRZ composite check digit validation result
        if (record.validComposite) {
            result.setMrzChecksumValidityStatus("yes");
        } else {
            result.setMrzChecksumValidityStatus("no");
        }
        result.setCode(Utility.SubType.MRZ.toString());
        result.setCode1(String.valueOf(record.code1));
        result.setCode2(String.valueOf(record.code2));

        result.setDocumentType(record.code.toString());
        result.setIssuingCountry(normalizeCountryCode(record.issuingCountry));
        result.setDocumentNumber1(record.documentNumber);
        result.setGender(gender);
        result.setCountry(normalizeCountryCode(record.nationality));

        // For a TypeI document, a second number is read from the first MRZ line, starting at
        // column 15.
        if(record.code.equals(MrzDocumentCode.TypeI)){
            String mrzString = record.toMrz();
              if(!mrzString.isEmpty()){
                  MrzParser parser = new MrzParser(mrzString);
                  // range arguments: column, length, line
                  String document2 = parser.parseString(new MrzRange(15,30,0));

                  if(!TextUtils.isEmpty(document2)) {
                      result.setDocumentNumber2(document2);
                  }
              }
        }

        // Completion does not require name2, so a record with only given names can still finish
        // the scan.
        if (result.getName1().isEmpty() || result.getExpiryDate().isEmpty() || result.getGender().isEmpty() || result.getIssuingCountry().isEmpty() ||
                result.getCountry().isEmpty() || result.getDocumentNumber1().isEmpty() || result.getDateOfBirth().isEmpty()) {
        } else {
            IdScanDetector detector = (IdScanDetector) listener;
            // Completing marks the MRZ as done and stops the scan animation. Both steps run on
            // every complete record.
            detector.mrzCompleted = true;
            detector.scanAnimator.end();
        }
    }


    /**
     * Normalizes a three-letter MRZ country code: digits are replaced by "D",
     * and a code containing at least two of the letters I, N, D after its
     * first character becomes "IND".
     *
     * @param countryCode Raw MRZ country code
     * @return Normalized country code
     */
    public String normalizeCountryCode(String countryCode) {

        // Digits become "D", e.g. "IN0" becomes "IND".
        String str = countryCode.replaceAll("\\d", "D");
        String stringForOperation = "";
        if (str.equalsIgnoreCase("IDN") ||
                str.equalsIgnoreCase("IRN") ||
                str.equalsIgnoreCase("IMN")) {

            return str;
        } else if (str.equalsIgnoreCase("ZMD") ||
                str.equalsIgnoreCase("ZHD")) {

            return str;
        } else {

            stringForOperation = str;
            // On current Java versions, split("") yields one string per character with no leading
            // empty string. The first character is skipped below.
            String[] correctChar = stringForOperation.split("");
            int i = 0, j = 0;

            int count = 0;

            String[] char1 = {"I", "N", "D"};


            for (i = 0; i < correctChar.length; i++) {
                if (i > 0) {
                    for (j = 0; j < char1.length; j++) {

                        String s1 = char1[j];

                        if (correctChar[i].toUpperCase().contains(s1)) {

                            count++;
                        }
                    }
                }
            }
            // Codes with fewer than two of I, N, D after the first letter are returned unchanged.
            // For example, "KND" has two and becomes "IND", while "GBR" is kept.
            if (count < 2) {
                return str;
            }

            return "IND";
        }
    }
}
