/*
 * Extracts parent names, a spouse and an address from OCR text of an identity document's back
 * side, and reports the side as done once two successive reads agree. parseBackSide splits the
 * text into lines, drops lines that look like noise, dates, numbers or codes, takes the first two
 * remaining lines as parents, and finds the address block by the first later line carrying a
 * digit. The TempDataPoint passed on each call carries the previous read's spouse and address, so
 * a spouse is set only when it repeats, and success needs an address at least 98 percent similar
 * to the last one.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;

import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackSideParser {
    public IdScanDetector scanner;
    public OctusResult result;
    public ResultCallback callback;

    /**
     * Replaced on each parseBackSide call; its value1 and address1 hold the previous read's spouse
     * and address and are overwritten when the current read differs.
     */
    public TempDataPoint tempData;

    public BackSideParser(IdScanDetector scanner, OctusResult result, ResultCallback callback) {
        this.scanner = scanner;
        this.callback = callback;
        this.result = result;
    }

    public void parseBackSide(String recognizedText, Bitmap bitmap, TempDataPoint tempData) {
        this.tempData = tempData;
        String temp;
        // Drops any MRZ image the scanner still holds from an earlier pass.
        if (scanner.mrzIdImage != null) {
            scanner.mrzIdImage = null;
        }
        if (result.getDocumentType().isEmpty()) {
            result.setDocumentType(Document.PPT.toString());
        }
        result.setCode(Utility.SubType.OCR.toString());

        // Splitting on both CRLF and LF gives one entry per line whichever line ending the text
        // uses.
        String[] arrOfStr = recognizedText.split("\\r\\n|\\n");

        ArrayList<String> listString = new ArrayList<String>(Arrays.asList(arrOfStr));
        int address_index_temp = 0;
        String matchCase = ".*[a-z].*";
        String passport_num = "([A-Z]{1}\\d{3}( )\\d{3})";
        String date = "((\\d{2}(/)){2}\\d{4})";
        String phone_number = "[0-9]*$";
        String organization = "([A-Z]{4}\\d{8})";
        String charater = "[!@#/$%&*()_+=|<>?{}\\[\\]~-]";
        String pincode = "([A-Z]{1}\\d{7})";

        for (int i = 0; i < listString.size(); i++) {
            String iterationString = listString.get(i);
            // A line is dropped if it has a lowercase letter, is a lone symbol, is a digit-only
            // run longer than five, matches the date or one of the letter-and-digit code shapes,
            // or is a non-numeric line under four characters. Spaces are removed before the
            // numeric and code checks, but the length tests use the raw line.
            if (Pattern.matches(matchCase, iterationString)
                    || Pattern.matches(charater, iterationString)
                    || Pattern.matches(passport_num, iterationString)
                    || Pattern.matches(date, iterationString)
                    || (Pattern.matches(phone_number, iterationString.replaceAll(" ", "").trim()) && iterationString.length() > 5)
                    || Pattern.matches(pincode, iterationString.replaceAll(" ", ""))
                    || Pattern.matches(organization, iterationString.replaceAll(" ", ""))
                    || (!Pattern.matches(phone_number, iterationString.replaceAll(" ", "").trim()) && iterationString.length() < 4)) {
                // The list has already shrunk here, so the saved index is where the next kept line
                // lands, the one after the address label. An index of 0 is later read as no label.
                if (iterationString.toUpperCase().contains("ADDR") || iterationString.toUpperCase().contains("RESS")) {
                    address_index_temp = i;
                }
                listString.remove(iterationString);
                // Removal shifts later lines down one slot, so stepping back makes the loop
                // examine the line now at i.
                i -= 1;
            }
        }

        // phone_index keeps the line found by the digit search below, 0 if none was found
        int address_index = 2, phone_index = 0, parentIndex = 2;
        // With fewer than five kept lines, nothing beyond the type and code is set.
        if (listString.size() >= 5) {
            for (int i = 0; i <= listString.size() - 1; i++) {
                // Six-digit runs and 'ddd ddd' groups are stripped first, so a postal-style code
                // alone does not count: 'H NO 12' starts the address but 'BLOCK 560 001' does not.
                String temp1 = listString.get(i).replaceAll("\\d{6}", "");
                temp1 = temp1.replaceAll("\\d{3}( )\\d{3}", "");
                Pattern pattern = Pattern.compile("[0-9]");
                Matcher mn = pattern.matcher(temp1);
                if (mn.find() && i >= parentIndex) {
                    address_index = i;
                    phone_index = i;
                    break;
                }
            }

            // A label-derived start below 5 replaces a digit-derived start of 5 or more.
            if (address_index_temp != 0 && address_index_temp < 5 && address_index >= 5) {
                address_index = address_index_temp;
            }

            // address_index equals 2 while phone_index differs only when no digit line was found
            // or the label index replaced it; 50 forces the return below.
            if (address_index == parentIndex && address_index != phone_index) {
                address_index = 50;
            }

            if (address_index > 5) {
                return;
            }

            // A parent field is set only when the line is all uppercase letters and spaces.
            String Parent1Name = listString.get(0);
            Pattern parentPattern = Pattern.compile("^[A-Z ]+$");
            Matcher parentMatcher = parentPattern.matcher(Parent1Name);

            if (parentMatcher.find()) {
                result.setParent1(Parent1Name);
            }

            String Parent2Name = listString.get(1);
            parentPattern = Pattern.compile("^[A-Z ]+$");
            parentMatcher = parentPattern.matcher(Parent2Name);
            if (parentMatcher.find()) {
                result.setParent2(Parent2Name);
            }

            String spouseName;
            if (address_index > parentIndex && address_index <= 5) {
                spouseName = listString.get(address_index - 1);
                parentPattern = Pattern.compile("^[A-Z ]+$");
                parentMatcher = parentPattern.matcher(spouseName);
                if (parentMatcher.find()) {
                    spouseName = parentMatcher.group();
                    if (spouseName.equals(this.tempData.value1)) {
                        result.setSpouse(spouseName);
                    } else {
                        this.tempData.value1 = spouseName;
                    }
                }
            } else if (address_index > 5) {
                if (listString.get(2).equals(this.tempData.value1))
                    result.setSpouse(listString.get(2));
                else
                    this.tempData.value1 = listString.get(2);
            }

            String Address = "";
            // If fewer than three lines remain from the start, the address stays empty.
            if (address_index >= parentIndex && (address_index + 3) <= listString.size()) {
                for (int i = address_index; i < (address_index + 3); i++) {
                    Address += listString.get(i) + " ";
                }
            }

            temp = Address.replaceAll("[(_+^;#@)]", "");
            temp = temp.replaceAll("[:]", " ");
            result.setAddress1(temp.trim());

            if (!result.getAddress1().isEmpty() && !result.getParent1().isEmpty() && !result.getParent2().isEmpty()) {
                // Punctuation and spaces are removed from both addresses so only the letters and
                // digits are compared.
                String address1 = result.getAddress1().replaceAll("[./+^:;#^|@(),-]", "");
                address1 = address1.replaceAll(" ", "");
                String prevAddress1 = this.tempData.address1.replaceAll("[./+^:;#|@(),-]", "");
                prevAddress1 = prevAddress1.replaceAll(" ", "");
                double similarityScore = StringSimilarity.similarity(address1, prevAddress1);
                // The cast truncates, so a similarity of 0.979 gives 97 and fails the threshold.
                Integer score = (int) (similarityScore * 100.0);

                // On a match the bitmap is watermarked and the side reported done; otherwise this
                // address becomes the reference for the next read.
                if (score >= 98) {
                    scanner.applyWatermark(bitmap);
                    result.setBackIdScanStatus("Success");
                    callback.markSideDone(result);
                } else {
                    this.tempData.address1 = result.getAddress1();
                    return;
                }
            }

        }

    }

}
