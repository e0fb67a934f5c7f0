package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;

import com.zennetia.android.sdk.scanid.response.OctusResult;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads licence class codes and the address from the back of the card and completes the side once
 * two frames agree.
 */
public class LicenceParser {
    public ResultCallback callback;
    public IdScanDetector scanner;
    public TempDataPoint dataPoint;
    public HashMap<String, String> patterns = new HashMap<>();
    public OctusResult result;
    public String typeValue;

    public void parseLicence(String message, Bitmap bitmap, TempDataPoint endDataPoint) {
        this.dataPoint = endDataPoint;
        result.setAddress1("");
        typeValue = "";
        message = message.replaceAll("\\r\\n|\\n", " ");
        typeValue = "";
        // HashMap order is unspecified, so the joined type string may list classes in a different
        // order between runs; every match is appended, so repeated codes appear more than once.
        for (Map.Entry<String, String> entry : patterns.entrySet()) {
            String patternName = entry.getKey();
            String pattern = entry.getValue();
            Pattern stringPattern = Pattern.compile(pattern);
            Matcher matcher = stringPattern.matcher(message);
            while (matcher.find()) {
                String matchingStr = matcher.group();
                if (typeValue.isEmpty())
                    typeValue = patternName;
                else
                    typeValue = typeValue + ", " + patternName;
            }
        }
        if (!typeValue.isEmpty()) {
            // A type is accepted only when it equals the previous frame's, and then only if it is
            // longer than the stored one, so the fullest agreed list is kept.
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
        int idx = message.toUpperCase().indexOf("ADDRESS");
        if (idx == -1) {
            if (message.toUpperCase().contains("/O")) {
                // Without an "ADDRESS" label, the start falls back to one character before a "/O"
                // or, failing that, "IO" relation marker.
                idx = ((message.toUpperCase().indexOf("/O")) - 1);
            } else if (message.toUpperCase().contains("IO")) {
                idx = ((message.toUpperCase().indexOf("IO")) - 1);
            }
        }
        String addr = "";
        if (idx >= 0) {
            String addrStr = message.substring(idx, message.length());
            Matcher pincode_matcher = pincode_PATTERN.matcher(addrStr);
            int endIdx = 0;
            if (idx >= 0) {
                if (pincode_matcher.find()) {
                    addr = pincode_matcher.group().trim();
                    endIdx = pincode_matcher.start();
                }
                // An address is set only when a pincode starts more than 10 characters in; 6 is
                // added so the pincode is included.
                if (endIdx > 10) {
                    endIdx += 6;
                    String address1 = addrStr.substring(0, endIdx);
                    address1 = address1.trim();
                    String addresstemp = address1.replaceAll("[+.^:;#|@]", "");
                    addresstemp = addresstemp.replaceAll("Address", "");
                    addresstemp = addresstemp.replaceAll("AddresS", "");
                    addresstemp = addresstemp.replaceFirst("^ *", "");
                    addresstemp = addresstemp.trim();
                    addresstemp.trim();
                    String check2 = addresstemp.substring(0, 3).trim();
                    result.setAddress1(addresstemp.trim());
                }
            }
            // Each frame missing an address or type increments the scanner's miss counter.
            if (result.getAddress1().isEmpty() || result.getLicenceType().isEmpty()) {
                scanner.addressMisses += 1;
            } else {
                String currFields = result.getAddress1();
                String pastFields = this.dataPoint.address1;
                currFields.length();
                pastFields.length();
                int score = (int) (StringSimilarity.score(currFields, pastFields) * 100);
                double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                // Above 50 percent similarity the frame is watermarked if card-shaped; completion
                // requires at least 95 percent.
                if (score > 50) {
                    if (ratio > 1.4 && ratio < 1.8) {
                        scanner.applyWatermark(bitmap);
                    }
                }
                if (score >= 95) {
                    ((IdScanDetector) callback).markSideDone(result);
                } else {
                    this.dataPoint.address1 = result.getAddress1();

                }
            }
        }
    }

    /**
     * Registers the licence class codes searched for; each is matched as a whole word.
     */
    public LicenceParser(IdScanDetector ctxt, OctusResult result, ResultCallback callback) {
        this.scanner = ctxt;
        this.callback = callback;
        this.result = result;
        patterns.put("HMV", "\\bHMV\\b");
        patterns.put("MGV", "\\bMGV\\b");
        patterns.put("LMV", "\\bLMV\\b");
        patterns.put("MCWG", "\\bMCWG\\b");
    }
}
