/*
 * Pulls driving-licence fields out of OCR text from a series of camera frames and writes them into
 * one shared OctusResult that outlives each call. parseLicence picks a side by keyword: text
 * without "Present", "Address" and "Endorse" is read for class codes and dates, and any other text
 * is read for class codes and an address. parseLicenceBack is a separate address pass with its own
 * anchor and thresholds. A value is kept only once two frames agree, checked against the previous
 * frame's text held in a TempDataPoint. When a side is complete the parser calls applyWatermark
 * and markSideDone. The constructor must run first, because it fills the pattern table that both
 * methods read.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;
import android.text.format.DateFormat;

import com.zennetia.android.sdk.scanid.response.OctusResult;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceParser {

    /**
     * The constructor also stores this same object in scanner, so listener and scanner are two
     * names for one detector.
     */
    public IdScanDetector listener;
    /**
     * handler and callback hold the same object, which is set once in the constructor.
     */
    public ResultCallback handler;
    public OctusResult result;
    /**
     * This holds the previous frame's values for parseLicence: value1 is its class-code string and
     * address1 is its address.
     */
    public TempDataPoint state;

    /**
     * Maps a class-code label to the regex that finds it, and both parsing methods walk it in
     * HashMap order.
     */
    public HashMap<String, String> patterns = new HashMap<>();
    public String matchedTypes;
    public ResultCallback callback;
    public IdScanDetector scanner;
    /**
     * dataPoint plays the same role for parseLicenceBack that state plays for parseLicence.
     */
    public TempDataPoint dataPoint;
    public String typeValue;

    public void parseLicence(String input, Bitmap bitmap, TempDataPoint tempDataPoint) {
        state = tempDataPoint;

        // Any one of these words sends the text to the address branch, so the check is
        // case-sensitive and a frame reading "ADDRESS" in capitals stays on this branch.
        if (!input.contains("Present") && !input.contains("Address") && !input.contains("Endorse")) {
            // Joining the lines lets the regexes and dates match across OCR line breaks.
            String replaced = input.replaceAll("\\r\\n|\\n", " ");
            String parsedTypes = matchLicenceTypes(replaced);
            if (!parsedTypes.isEmpty()) {
                //if we got same result twice
                if (parsedTypes.equals(state.value1)) {
                    //if already assigned at one point (i.e. not empty), if new result is longer string
                    if ((!result.getLicenceType().isEmpty()
                            && parsedTypes.length() > result.getLicenceType().length()) || result.getLicenceType().isEmpty()) {
                        // A type is written only when two frames in a row give the same string,
                        // and then only if the field is empty or the new string is longer: "LMV"
                        // first, then "LMV, MCWG" twice, upgrades the field.
                        result.setLicenceType(parsedTypes);
                    }
                }
                else state.value1 = parsedTypes;
            }

            if (replaced.contains("MICY") || replaced.contains("M/CY")) {
                // The "CY" check means "M/CY WG" is added at most once over all frames, even when
                // a code such as MCWG already holds those letters.
                if (result.getLicenceType().isEmpty()) {
                    //empty
                    result.setLicenceType("M/CY WG");
                }
                else if (!result.getLicenceType().contains("CY")) {
                    //not empty, so attach with ,
                    result.setLicenceType(result.getLicenceType() + ", M/CY WG");
                }
            }

            //get latest date of dates found in the input
            Pattern r = Pattern.compile("((\\d{2}(/)){2}\\d{4})");
            Matcher m = r.matcher(replaced);
            int match = 0;

            ArrayList <String> dateStringArray = new ArrayList();

                // Every match moves the counter on, but only the first four dates are kept, and
                // the latest date is worked out again after each match once two are held.
                while (m.find()) {

                    //max 4 dates
                    if (match == 0 || match == 1 || match == 2 || match == 3) {
                        String date = m.group().trim();
                        dateStringArray.add(date);
                    }
                    match++;

                    // With only one date in the text this frame sets no expiry, and any value left
                    // from an earlier frame remains.
                    if (dateStringArray.size() >= 2) {

                        // parseDate returns a date or null and is lenient, so 31/02/2020 rolls
                        // over to 02/03/2020.
                        Date date1 = parseDate(dateStringArray.get(0), "dd/MM/yyyy");
                        Date date2 = parseDate(dateStringArray.get(1), "dd/MM/yyyy");

                        Date dateToSubmit;

                        Date date3 = null;
                        if (dateStringArray.size() >= 3) date3 = parseDate(dateStringArray.get(2), "dd/MM/yyyy");

                        Date date4 = null;
                        if (dateStringArray.size() == 4) date4 = parseDate(dateStringArray.get(3), "dd/MM/yyyy");

                        List<Date> dates = new ArrayList<>();
                        dates.add(date1);
                        dates.add(date2);

                        // The 3rd and 4th dates join the list when found.
                        if (dateStringArray.size() >= 3) dates.add(date3);
                        if (dateStringArray.size() == 4) dates.add(date4);

                        // Sorting in reverse puts the latest date first: 01/02/2010, 15/06/2030
                        // and 20/05/2015 give 15/06/2030.
                        Collections.sort(dates, Collections.reverseOrder());
                        dateToSubmit = dates.get(0);
                        result.setExpiryDate(DateFormat.format("dd/MM/yyyy", dateToSubmit).toString());
                    }
                }

                // Either field may have been filled on an earlier frame, because result persists
                // across calls.
                if (!result.getExpiryDate().isEmpty() && !result.getLicenceType().isEmpty()) {
                    double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                    // Only a landscape, card-shaped frame completes the side: 1600x1000 gives 1.6
                    // and passes, while 1000x1600 gives 0.625 and fails.
                    if ((ratio > 1.34 && ratio < 1.8)) {
                        listener.applyWatermark(bitmap);
                        listener.markSideDone(result);
                    }
                }

        }
        else {
            // The address is cleared on every frame, so a frame with no usable pin leaves it empty
            // and is counted as a miss below.
            result.setAddress1("");

            String replaced = input.replaceAll("\\r\\n|\\n", " ");

            String parsedTypes = matchLicenceTypes(replaced);
            if (!parsedTypes.isEmpty()) {
                //if we got same result twice
                if (parsedTypes.equals(state.value1)) {
                    //if already assigned at one point (i.e. not empty), if new result is longer string
                    if ((!result.getLicenceType().isEmpty()
                            && parsedTypes.length() > result.getLicenceType().length()) || result.getLicenceType().isEmpty()) {
                        result.setLicenceType(parsedTypes);
                    }
                }
                else state.value1 = parsedTypes;
            }

            // As on the front side, the CY check keeps the suffix from repeating on every frame.
            if ((replaced.contains("MICY") || replaced.contains("M/CY")) && !result.getLicenceType().contains("CY")) {
                result.setLicenceType(result.getLicenceType().isEmpty() ? "M/CY WG" : result.getLicenceType() + ", M/CY WG");
            }

            Pattern pinPattern = Pattern.compile("\\b\\d{6}\\b");
            // When there is no "PRESENT ADDRESS" heading, the fallback starts one character before
            // "/O" or "IO", at the "S" of "S/O". A hit at index 0 gives -1, and then the address
            // step is skipped without counting a miss.
            int sPos = replaced.toUpperCase().indexOf("PRESENT ADDRESS");
            if (sPos == -1) {
                //start one character before the match
                if (replaced.toUpperCase().contains("/O")) sPos = replaced.toUpperCase().indexOf("/O") - 1;
                else if (replaced.toUpperCase().contains("IO")) sPos = replaced.toUpperCase().indexOf("IO") - 1;
            }
            if (sPos >= 0) {
                String sub = replaced.substring(sPos, replaced.length());
                Matcher m = pinPattern.matcher(sub);

                String pin = "";
                int pinPos=0;
                if (sPos >= 0) {
                    // The pin is the first standalone six-digit number after the anchor, and its
                    // offset is measured from the anchor.
                    if (m.find()) {
                        pin = m.group().trim(); pinPos = m.start();
                    }
                    // A pin that starts within the first ten characters of the anchor is ignored,
                    // which leaves the address empty.
                    if (pinPos > 10) {
                        // The cut ends after the six pin digits, so with the pin at offset 40 the
                        // text at offsets 0 to 45 is kept. Listed punctuation and the heading
                        // words are then stripped.
                        String address1 = sub.substring(0, pinPos+6)
                                .trim().replaceAll("[+.^:;#|@]","")
                                .replaceAll("Address","")
                                .replaceAll("Present","")
                                .replaceAll("AddresS","")
                                .replaceFirst("^ *","").trim();
                        address1.trim(); address1.substring(0, 3).trim();
                        result.setAddress1(address1.trim());
                    }
                }

                if (!result.getAddress1().isEmpty() && !result.getLicenceType().isEmpty()) {

                    int percentage = (int) (StringSimilarity.similarity(result.getAddress1(), state.address1) * 100);

                    double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();

                    // A near match between 70 and 95 percent only watermarks the frame and still
                    // falls through to store the new address below.
                    if (percentage > 70 && percentage < 95) {
                        if (ratio > 1.34 && ratio < 1.8) listener.applyWatermark(bitmap);
                    }

                    // As on the front side, the side is done only on a card-shaped frame.
                    if (percentage >= 95 && ratio > 1.34 && ratio < 1.8) {
                        // For the side to complete, this frame's address must match the previous
                        // frame's by at least 95 percent on a card-shaped frame. A strong match on
                        // a badly shaped frame takes the else path.
                        listener.applyWatermark(bitmap);
                        handler.markSideDone(result);
                    }
                    else {
                        // Storing this frame's address makes it the reference that the next frame
                        // is compared against.
                        state.address1 = result.getAddress1();
                    }
                }
                else listener.addressMisses++;
            }
        }
    }

    /**
     * Each regex hit appends its key, so "LMV ... LMV" gives "LMV, LMV". The order follows HashMap
     * iteration, which stays the same between frames because the map is fixed after the
     * constructor.
     */
    public final String matchLicenceTypes(String input) {
        matchedTypes = "";
        for (Map.Entry<String, String> entry : patterns.entrySet()) {
            String key = entry.getKey();
            String strPattern = entry.getValue();

            Pattern pattern = Pattern.compile(strPattern);
            Matcher matcher = pattern.matcher(input);
            while (matcher.find()) {

                if (!matchedTypes.isEmpty()) matchedTypes = matchedTypes + ", " + key;
                else matchedTypes = key;
            }
        }
        return matchedTypes;
    }

    public LicenceParser(IdScanDetector listener, OctusResult result, ResultCallback handler) {
        this.listener = listener;
        this.handler = handler;
        this.result = result;
        this.scanner = listener;
        this.callback = handler;

        // The word boundaries stop a code inside a longer token from matching: "LMVX" does not
        // count as LMV.
        patterns.put("HMV", "\\bHMV\\b");
        patterns.put("MGV", "\\bMGV\\b");
        patterns.put("LMV", "\\bLMV\\b");
        patterns.put("MCWG", "\\bMCWG\\b");
    }

    /**
     * Parsing with a ParsePosition returns null when parsing fails instead of throwing, and any
     * text after the date is ignored.
     */
    public final Date parseDate(String date, String format) {
        if (date == null) {
            return null;
        }
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat(format);
        return simpledateformat.parse(date, pos);
    }

    /**
     * Reads licence class codes and the address from the back of the card, the address anchored
     * on "ADDRESS", and completes the side once two frames agree.
     */
    public void parseLicenceBack(String message, Bitmap bitmap, TempDataPoint endDataPoint) {
        this.dataPoint = endDataPoint;
        // This method clears both the address and the type string at the start of each frame, as
        // the address branch of parseLicence does.
        result.setAddress1("");
        typeValue = "";
        message = message.replaceAll("\\r\\n|\\n", " ");
        typeValue = "";
        for (Map.Entry<String, String> entry : patterns.entrySet()) {
            String patternName = entry.getKey();
            String pattern = entry.getValue();
            Pattern stringPattern = Pattern.compile(pattern);
            Matcher matcher = stringPattern.matcher(message);
            while (matcher.find()) {
                if (typeValue.isEmpty())
                    typeValue = patternName;
                else
                    typeValue = typeValue + ", " + patternName;
            }
        }
        if (!typeValue.isEmpty()) {
            // This follows the same two-frame rule as parseLicence, but it compares against
            // dataPoint.value1 instead of state.value1.
            if (typeValue.equals(dataPoint.value1)) {
                if ((typeValue.length() > result.getLicenceType().length() && !result.getLicenceType().isEmpty())
                        || result.getLicenceType().isEmpty()) {
                    result.setLicenceType(typeValue);
                }
            } else {
                this.dataPoint.value1 = typeValue;
            }
        }
        Pattern pincode_PATTERN = Pattern.compile("\\b\\d{6}\\b");
        // The uppercase search anchors on any "ADDRESS", and the "/O" and "IO" fallbacks start one
        // character early, as in parseLicence.
        int idx = message.toUpperCase().indexOf("ADDRESS");
        if (idx == -1) {
            if (message.toUpperCase().contains("/O")) {
                idx = ((message.toUpperCase().indexOf("/O")) - 1);
            } else if (message.toUpperCase().contains("IO")) {
                idx = ((message.toUpperCase().indexOf("IO")) - 1);
            }
        }
        String pincode = "";
        if (idx >= 0) {
            String addrStr = message.substring(idx, message.length());
            Matcher pincode_matcher = pincode_PATTERN.matcher(addrStr);
            int endIdx = 0;
            if (idx >= 0) {
                if (pincode_matcher.find()) {
                    pincode = pincode_matcher.group().trim();
                    endIdx = pincode_matcher.start();
                }
                // This uses the same ten-character rule as parseLicence. Only "Address" and
                // "AddresS" are stripped here, and a "Present" heading stays in the stored text.
                if (endIdx > 10) {
                    endIdx += 6;
                    String address1 = addrStr.substring(0, endIdx);
                    address1 = address1.trim();
                    String addresstemp = address1.replaceAll("[+.^:;#|@]", "");
                    addresstemp = addresstemp.replaceAll("Address", "");
                    addresstemp = addresstemp.replaceAll("AddresS", "");
                    addresstemp = addresstemp.replaceFirst("^ *", "");
                    addresstemp = addresstemp.trim();
                    String check2 = addresstemp.substring(0, 3).trim();
                    result.setAddress1(addresstemp.trim());
                }
            }
            if (result.getAddress1().isEmpty() || result.getLicenceType().isEmpty()) {
                scanner.addressMisses += 1;
            } else {
                String currFields = result.getAddress1();
                String pastFields = this.dataPoint.address1;
                int score = (int) (StringSimilarity.score(currFields, pastFields) * 100);
                double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                // The limits here are looser than in parseLicence: a score above 50 watermarks a
                // frame with a ratio between 1.4 and 1.8.
                if (score > 50) {
                    if (ratio > 1.4 && ratio < 1.8) {
                        scanner.applyWatermark(bitmap);
                    }
                }
                // At 95 or more the side completes through callback, with no aspect-ratio check
                // and no watermark required.
                if (score >= 95) {
                    callback.markSideDone(result);
                } else {
                    this.dataPoint.address1 = result.getAddress1();

                }
            }
        }
    }
}
