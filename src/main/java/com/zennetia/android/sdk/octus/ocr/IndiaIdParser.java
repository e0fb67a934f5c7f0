/*
 * Extracts voter-ID fields from the OCR text of a camera frame into the shared OctusResult, and
 * reports the front side through ResultCallback.markSideDone once two frames in a row agree. Each
 * frame goes through parseVoterId, which takes one of two paths according to detector.faceMatched.
 * One path strips label words and reads the remaining capitalised lines as the two names. The
 * other finds the document number, gender and date of birth, then reads names from the lines
 * between the number and the date. tempData carries the previous frame's values between calls, and
 * detector keeps the similarity sum, scored-frame count and date-of-birth retry count, so both
 * objects must persist across frames.
 */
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

public class IndiaIdParser {
    /**
     * Supplies the faceMatched switch and the counters that persist across frames, and receives
     * the ID type and the watermarked frame.
     */
    public IdScanDetector detector;
    public ResultCallback callback;
    public OctusResult octusResult;
    /**
     * Holds the values read from the previous frame and is compared with each new frame. The
     * constructor does not set it, so it must be assigned before parseVoterId reaches a
     * comparison.
     */
    public TempDataPoint tempData;

    public IndiaIdParser(IdScanDetector idScanDetector, OctusResult octusResult , ResultCallback callback) {
        this.detector = idScanDetector;
        this.callback=callback;
        this.octusResult = octusResult;
    }

    /**
     * Parses the OCR text of one frame, given as str. Only name1 and name2 are cleared at the
     * start; the document number, gender and date keep values from earlier calls unless
     * overwritten below.
     */
    public final void parseVoterId(String str, Bitmap bitmapFrame) {
        octusResult.setName1("");
        octusResult.setName2("");
        // Newlines become spaces so the date and document patterns can match across line breaks.
        String strRegMatcher = str.replaceAll("\\r\\n|\\n"," ");
        Pattern datePattern = Pattern.compile("((\\d{2}(/)){2}\\d{4})");
        Pattern datePattern1 = Pattern.compile("((\\d{2}(-)){2}\\d{4})");
        Pattern datePattern2 = Pattern.compile("((X[A-Z])(/)){2}\\d{4}");
        Pattern datePattern3 = Pattern.compile("(XX)XX*(/)\\d{4}");
        // The dot matches any character, so dates written as "1.1.2020" or "1-1-2020" both match
        // (8 characters).
        Pattern ageDatePattern = Pattern.compile("((\\d{1}(.)){2}\\d{4})");
        Pattern docNumberPattern = Pattern.compile("[a-zA-Z]{3}\\d{7}");
        // Matches the older slash-separated number, which is 2+1+2+1+3+1+7 = 17 characters long.
        Pattern docNumberPatternOld = Pattern.compile("[a-zA-Z]{2}(/)\\d{2}(/)\\d{3}(/)\\d{7}");
        Matcher docNumMatcher = docNumberPattern.matcher(str);
        Matcher docNumMatcherOld = docNumberPatternOld.matcher(str);
        Pattern femalePatt = Pattern.compile("FEMALE");
        Matcher femaleMatcher = femalePatt.matcher(str.toUpperCase());
        Pattern malePatt = Pattern.compile("MALE");
        Matcher maleMatcher = malePatt.matcher(str.toUpperCase());
        // The date matchers run on text with all spaces removed and uppercased, so a date split by
        // OCR spaces still matches.
        Matcher dobMatcher = datePattern.matcher(strRegMatcher.replaceAll(" ", "").toUpperCase());
        Matcher dobmatcher1 = datePattern1.matcher(strRegMatcher.replaceAll(" ", "").toUpperCase());
        Matcher dobmatcher2 = datePattern2.matcher(strRegMatcher.replaceAll(" ", "").toUpperCase());
        Matcher dobmatcher3 = datePattern3.matcher(strRegMatcher.replaceAll(" ", "").toUpperCase());
        // The old-format document number is removed first so its digits cannot be taken for a
        // dotted date.
        Matcher dobmatcher4 = ageDatePattern.matcher(str.replaceFirst("[a-zA-Z]{2}(/)\\d{2}(/)\\d{3}(/)\\d{7}", ""));
        // index1 and index2 bound the slice of str searched for names: from the document number up
        // to the date of birth.
        int index1 = 0;
        int index2 = str.length();
        {


            // faceMatched chooses the label-stripping path; otherwise the path that locates fields
            // by position is used.
            if (detector.faceMatched) {
                String strpb = str;

                // Label words are removed so that lines holding only labels shrink below the
                // length limits used below.
                strpb = strpb.replaceAll("FATHER'S", "");
                strpb = strpb.replaceAll("Father's", "");
                strpb = strpb.replaceAll(":", "");
                strpb = strpb.replaceAll("RELATION'S", "");
                strpb = strpb.replaceAll("Relation's", "");
                strpb = strpb.replaceAll("Rolation's", "");
                strpb = strpb.replaceAll("ELECTOR'S", "");
                strpb = strpb.replaceAll("Elector's", "");
                strpb = strpb.replaceAll("lector's", "");
                strpb = strpb.replaceAll("EPIC", "");
                strpb = strpb.replaceAll("NAME", "");
                strpb = strpb.replaceAll("Name", "");

                // Every new-format number found is recorded (the last one wins) and removed from
                // the text so its line is not read as a name.
                while (docNumMatcher.find()) {
                    String docNo = docNumMatcher.group();
                    octusResult.setDocumentNumber1(docNo.toUpperCase());
                    strpb = strpb.replaceAll(docNo, "");
                    detector.setIdType("Voter ID Card - NEW");
                }


                int increment = 2;
                int init = 41;
                String[] array = {"ELECTION", "COMMISSION", "COMISSI", "COMMISION", "ELECT", "TOR'S", "DUPLICATE", "LECT", "FATHER", "RELATION", "CARD", "ELEC", "NARNE", "NARME", "INDIA",
                        "COMMISSI", "GLU", "IDENTITY CARD", "1DENTITY", "CTOR", "OVER", "PHOTO", "GLGUS", "GGU", "GLGU", "SOLO", "NANIE", "NAINE", "T T ", "POTO", "IDE", "NAME", "GLUE", "EPI", "TION", "ON'S", "XEROX", "GUTB", "GIT IT", "NIN NIN", "UNT IT", "PTEDN"};
                String stemp, pattern;
                // Lines are split on the original line breaks so that each line can be a name
                // candidate.
                String[] strar = strpb.split("\\r\\n|\\n");
                if (strar.length > 0) {
                    int ij;
                    for (ij = 0; ij < strar.length; ij++) {
                        stemp = strar[ij];
                        pattern = strar[ij];
                        // 1 + 2 * 41 / 2 = 42, which is the size of the array, so each noise word
                        // is tested. Any line whose uppercase form contains one of them is
                        // blanked.
                        for (int j = 0; j < 1 + increment * init / increment; j++) {
                            String name = array[j];

                            if (strar[ij].toUpperCase().contains(name)) {
                                strar[ij] = "";
                            }

                        }
                        // The length is checked on the unmodified line, so any line under 5
                        // characters is dropped even if no noise word matched.
                        if (pattern.length() < 5) {
                            strar[ij] = "";
                        }
                    }

                    for (ij = 0; ij < strar.length; ij++) {
                        String sst = strar[ij];
                    }
                }


                // Blank entries are removed so that only surviving lines are counted.
                ArrayList<String> stringArrayList = new ArrayList<String>(Arrays.asList(strar));
                stringArrayList.removeAll(Arrays.asList("", null));

                // After each removal i is decremented, because the next line shifts into the
                // current index.
                for (int i = 0; i < stringArrayList.size(); i++) {

                    String pattern1 = stringArrayList.get(i);

                    if (Pattern.matches(".*[0-9].*", pattern1)) {  //contains digits
                        stringArrayList.remove(pattern1);
                        i--;
                    } else if (Pattern.matches("(^[a-z]).*", pattern1)) //starts with lowercase
                    {
                        stringArrayList.remove(pattern1);
                        i--;
                    } else if (Pattern.matches(".*[!@#$%&*()_+=|<>?{}\\[\\]~-].*", pattern1)) { //special char
                        stringArrayList.remove(pattern1);
                        i--;
                    } else if (pattern1.length() <= 4) { //too short
                        stringArrayList.remove(pattern1);
                        i--;
                    }

                }


                int lineCount = stringArrayList.size();
                if (lineCount == 2) {
                    String tempName1 = "", tempName2 = "";
                    tempName1 = stringArrayList.get(0) == null ? "" : stringArrayList.get(0).replaceAll("[-()+.;'^:#(\")]", "").trim();
                    tempName2 = stringArrayList.get(1) == null ? "" : stringArrayList.get(1).replaceAll("[-()+.;'^:#(\")]", "").trim();


                    Pattern capitalStart = Pattern.compile("^[A-Z].*");
                    Matcher firstMatcher = capitalStart.matcher(tempName1.trim());
                    Matcher secondMatcher = capitalStart.matcher(tempName2.trim());
                    if (firstMatcher.find()) {
                        octusResult.setName1(tempName1);
                    }
                    if (secondMatcher.find()) {
                        octusResult.setName2(tempName2);
                    }
                }


                if (lineCount == 4) {
                    String tempName1 = "", tempName2 = "", tempName3 = "", tempName4 = "";
                    tempName1 = stringArrayList.get(0) == null ? "" : stringArrayList.get(0).replaceAll("[-()+.;'^:#(\")]", "").trim();
                    tempName2 = stringArrayList.get(1) == null ? "" : stringArrayList.get(1).replaceAll("[-()+.;'^:#(\")]", "").trim();
                    tempName3 = stringArrayList.get(2) == null ? "" : stringArrayList.get(2).replaceAll("[-()+.;'^:#(\")]", "").trim();
                    tempName4 = stringArrayList.get(3) == null ? "" : stringArrayList.get(3).replaceAll("[-()+.;'^:#(\")]", "").trim();

                    Pattern capitalStart = Pattern.compile("^[A-Z].*");
                    Matcher firstMatcher = capitalStart.matcher(tempName1.trim() + tempName2.trim());
                    Matcher secondMatcher = capitalStart.matcher(tempName3.trim() + tempName4.trim());
                    if (firstMatcher.find()) {
                        octusResult.setName1(tempName1 + " " + tempName2);
                    }
                    if (secondMatcher.find()) {
                        octusResult.setName2(tempName3 + " " + tempName4);
                    }
                }

                // Expiry, country, type and code are fixed for voter IDs. The date of birth is
                // cleared on this path.
                octusResult.setExpiryDate("NA");
                octusResult.setIssuingCountry(Country.IN.toString());
                octusResult.setDocumentType(Document.VID.toString());
                octusResult.setCode(Utility.SubType.OCR.toString());
                octusResult.setDateOfBirth("");
                // For example, "RAM KUMAR" + "SHYAM KUMAR" + a 10-character number gives a key
                // with spaces removed. The key is compared with the same key built from tempData.
                if (!octusResult.getName1().isEmpty() && !octusResult.getName2().isEmpty() && !octusResult.getDocumentNumber1().isEmpty()) {
                    String finResultString = octusResult.getName1() + octusResult.getName2() + octusResult.getDocumentNumber1();
                    String tempResultString = tempData.getName1() + tempData.getName2() + tempData.getDocumentNumber1();
                    finResultString = finResultString.replaceAll(" ", "");
                    tempResultString = tempResultString.replaceAll(" ", "");

                    // similaritySum sums the similarity percentages and scoredFrames counts the scored
                    // frames, so their quotient is the running average, for example (90 + 100) / 2
                    // = 95.
                    if (tempResultString.length() >= 5) { //Scoring only if the previous result is usable
                        detector.similaritySum = detector.similaritySum + (int) (100.0 * StringSimilarity.similarity(finResultString, tempResultString));
                        detector.scoredFrames++;
                        int percentage = (detector.similaritySum / detector.scoredFrames); //Calculating avg percentage
                    }
                    // A differing key replaces tempData and waits for the next frame. The same
                    // key, ignoring case, in two frames in a row completes the side.
                    if (!finResultString.equalsIgnoreCase(tempResultString)) {

                        tempData.setName1(octusResult.getName1());
                        tempData.setName2(octusResult.getName2());
                        tempData.setDocumentNumber1(octusResult.getDocumentNumber1());

                    } else {
                        // On this path the gender is cleared before the result is reported.
                        if (!octusResult.getGender().isEmpty()) {
                            octusResult.setGender("");
                        }
                        octusResult.setFrontIdScanStatus("success");
                        // The else branch is reached only when tempResultString equals the new
                        // result, which is at least as long as the name and number, so scoredFrames
                        // has just been incremented and the division cannot be by zero.
                        octusResult.setConfidenceIndexF(String.valueOf(detector.similaritySum / detector.scoredFrames));
                        // The frame is watermarked before the callback fires, so the callback sees
                        // the final state.
                        detector.applyWatermark(bitmapFrame);
                        callback.markSideDone(octusResult);
                    }
                }

            }

            else {

                // A new-format number is accepted into the result only when it equals the one
                // stored from the previous frame. On first sight it is only stored, and the
                // result's number is left as it was.
                if (docNumMatcher.find()) {
                    String docNo = docNumMatcher.group().toUpperCase();
                    if (docNo.equalsIgnoreCase(tempData.getDocumentNumber1())) {
                        octusResult.setDocumentNumber1(docNo);
                    } else {
                        tempData.setDocumentNumber1(docNo);
                    }
                    detector.setIdType("Voter ID Card - NEW");
                    index1 = strRegMatcher.toUpperCase().indexOf(docNo);
                } else {
                    octusResult.setDocumentNumber1("");
                    index1 = 0;
                }

                // An old-format number overrides any new-format one and is accepted on first
                // sight. The name slice then starts just after it.
                if (docNumMatcherOld.find()) {

                    String docNo = docNumMatcherOld.group();
                    octusResult.setDocumentNumber1(docNo);
                    detector.setIdType("Voter ID Card - OLD");

                    index1 = strRegMatcher.toUpperCase().indexOf(docNo.toUpperCase());

                    // start after the 17-character document number
                    index1 = index1 + 17;

                }

                // FEMALE is tested first because "FEMALE" also contains "MALE".
                if (femaleMatcher.find()) {
                    femaleMatcher.group().trim();
                    octusResult.setGender("F");
                } else if (maleMatcher.find()) {
                    maleMatcher.group().trim();
                    octusResult.setGender("M");
                }


                // dateOfBirth is set only in the "Age as on" layout, where it is the reference
                // date used to turn an age into a birth year.
                String dateOfBirth = null;
                String age;
                // In the "Age as on" layout the slice runs to the end of the text. Otherwise
                // index2 moves to where the matched date starts.
                if (strRegMatcher.contains("Age as on")) {
                    index2 = str.length();
                    if (dobmatcher4.find()) {
                        dateOfBirth = dobmatcher4.group();
                    }
                } else {
                    // The four patterns are tried in order, and each later match overrides both
                    // the date and index2. If the matched text is not found verbatim in str (for
                    // example, it had spaces), indexOf returns -1 and the slice below is skipped.
                    if (dobMatcher.find()) {
                        age = dobMatcher.group();

                        if (age.length() >= 8) {
                            octusResult.setDateOfBirth(age);
                        }
                        index2 = str.indexOf(age);

                    }
                    if (dobmatcher1.find()) {
                        age = dobmatcher1.group();
                        if (age.length() == 10) {
                            octusResult.setDateOfBirth(age);
                        }
                        index2 = str.indexOf(age);

                    }
                    // The masked patterns accept X letters for day and month, as in "XX/XX/1990".
                    // The slice then ends at the four-digit year.
                    if (dobmatcher2.find()) {
                        age = dobmatcher2.group();
                        if (age.length() >= 8) {
                            octusResult.setDateOfBirth(age);
                        }
                        index2 = str.indexOf(age.substring(age.length() - 4));

                    }
                    if (dobmatcher3.find()) {
                        age = dobmatcher3.group();
                        if (age.length() >= 8) {
                            octusResult.setDateOfBirth(age);
                        }
                        index2 = str.indexOf(age.substring(age.length() - 4));

                    }
                }

                int increment = 2;
                int init = 20;
                String[] array = {"ELECTION", "OF", "CARD", "ELECTION COMMISSION OF INDIA", "PRADES", "fRT /Sex", "IDENTITY CARD", "1DENTITY CARD", "DENTITY CARD", "ATAKA", "PRADESH", "TAKA", "RNAT", "DHYAPR", "MADHYA", "DHYA", "PLICAT", "OVER", "INDIA", "ADESH", "HYAPR"};

                String stemp, pattern;
                String[] strar = {};
                // The slice is read only when the document number comes before the date; otherwise
                // strar stays empty and no lines are examined.
                if (index1 >= 0 && index2 > 0 && index1 < index2) {
                    String str1 = str.substring(index1, index2);
                    strar = str1.split("\\r\\n|\\n");

                    if (strar.length > 0) {
                        int ij;
                        for (ij = 0; ij < strar.length; ij++) {
                            stemp = strar[ij];
                            pattern = strar[ij];
                            // 1 + 2 * 20 / 2 = 21, which is the size of this array, so each entry
                            // is tested. A word as short as "OF" blanks any line whose uppercase
                            // form contains it.
                            for (int j = 0; j < 1 + increment * init / increment; j++) {
                                String name = array[j];

                                if (strar[ij].toUpperCase().contains(name)) {
                                    strar[ij] = "";
                                }

                            }
                            // A bare two-digit line is taken as an age. For example, a reference
                            // date "1.1.2020" and the line "35" give year "2020" (after the last
                            // dot) and a date of birth of 2020 − 35 = 1985.
                            if (stemp.length() == 2) {
                                if (dateOfBirth != null) {
                                    if (isNumeric(stemp) && dateOfBirth.replaceAll(" ", "").length() == 8) {
                                        int lengthDict = dateOfBirth.lastIndexOf(".");
                                        int len = dateOfBirth.length();
                                        if (dateOfBirth.length() == 8 && !dateOfBirth.contains("/")) {
                                            String dobyear = dateOfBirth.substring((lengthDict) + 1, len);
                                            String subs = stemp;
                                            int value2 = Integer.parseInt(dobyear) - Integer.parseInt(subs);
                                            String newValue = String.valueOf(value2);
                                            octusResult.setDateOfBirth(newValue);
                                        }
                                    }

                                }
                            }

                            // For example, the line "35 Years" with reference date "1.1.2020" sets
                            // the date of birth to "1985".
                            if (stemp.contains("Years")) {
                                if (dateOfBirth != null) {
                                    if (dateOfBirth.replaceAll(" ", "").length() == 8) {
                                        int len = dateOfBirth.length();
                                        // The date ends in its four-digit year, whatever its
                                        // separators ("1.1.2020" or "1/1/2020").
                                        String dobyear = dateOfBirth.substring(len - 4, len);
                                        // All non-digits are stripped; a line such as "Years"
                                        // with no digits gives no age.
                                        String subs = stemp.replaceAll("[^0-9]+", "").replaceAll(" ", "");
                                        if (!subs.isEmpty()) {
                                            int value2 = Integer.parseInt(dobyear) - Integer.parseInt(subs);
                                            String newValue = String.valueOf(value2);
                                            octusResult.setDateOfBirth(newValue);
                                        }
                                    }

                                }
                            }
                            // Dates and document numbers are blanked in strar only; stemp keeps
                            // the original line for the gender checks that follow.
                            if (datePattern.matcher(strar[ij]).find()) {
                                strar[ij] = "";
                            } else if (datePattern2.matcher(strar[ij]).find()) {
                                strar[ij] = "";
                            } else if (datePattern3.matcher(strar[ij]).find()) {
                                strar[ij] = "";
                            }

                            if (docNumberPattern.matcher(strar[ij]).find()) {
                                strar[ij] = "";
                            }


                            // Used only if no gender word was found. Any uppercase F, or FEMALE,
                            // on a "Sex" line gives F; any other such line longer than 3
                            // characters gives M.
                            if (octusResult.getGender().isEmpty()) { //Detecting gender
                                if (stemp.contains("Sex")) {
                                    if (stemp.length() > 3) {
                                        if (stemp.contains("F") || stemp.toUpperCase().contains("FEMALE")) {
                                            octusResult.setGender("F");
                                        } else {
                                            octusResult.setGender("M");
                                        }

                                    }
                                }
                            }
                            // A lone "F" line, or a two-character "/F" line, sets F even if a
                            // gender was already set.
                            if (stemp.replaceAll(" ", "").contains("F") && stemp.length() == 1) {
                                octusResult.setGender("F");
                            } else if (stemp.replaceAll(" ", "").contains("/F") && stemp.length() == 2) {
                                octusResult.setGender("F");
                            }

                        }

                        for (ij = 0; ij < strar.length; ij++) {
                            String sst = strar[ij];
                        }
                    }

                }
                // If the slice was skipped, strar is empty and so is this list.
                ArrayList<String> stringArrayList = new ArrayList<String>(Arrays.asList(strar));
                stringArrayList.removeAll(Arrays.asList("", null));

                for (int i = 0; i < stringArrayList.size(); i++) {

                    String pattern1 = stringArrayList.get(i);
                    // For example, "Elector's Name : RAM KUMAR" gives " : RAM KUMAR" after "NAME".
                    // After trimming and turning ':' into a space, the first run of letters and
                    // spaces is "RAM KUMAR", which becomes name1.
                    if (pattern1.toUpperCase().contains("ELECTOR") && pattern1.toUpperCase().contains("NAME")) {
                        String name = pattern1.toUpperCase().substring(pattern1.toUpperCase().indexOf("NAME") + 4, pattern1.length()).trim().replaceAll("[-+.^;:#]", " ");
                        if (name.length() >= 5) {
                            Pattern pattern2 = Pattern.compile("[a-zA-Z][a-zA-Z ]*");
                            Matcher matcher = pattern2.matcher(name);
                            if (matcher.find()) {
                                String matchgroup = matcher.group();
                                octusResult.setName1(matchgroup);
                            }
                        }
                    }

                    // If the line has no "NAME", indexOf returns -1 and the text from index 3 on
                    // is used. A later Husband or Mother match in the same line overwrites name2.
                    if (pattern1.toUpperCase().contains("FATHER") || pattern1.contains("Father's")) {
                        String name = pattern1.toUpperCase().substring(pattern1.toUpperCase().indexOf("NAME") + 4, pattern1.length()).trim();
                        if (name.length() >= 5) {
                            Pattern pattern2 = Pattern.compile("[a-zA-Z][a-zA-Z ]*");
                            Matcher matcher = pattern2.matcher(name);
                            if (matcher.find()) {
                                String matchgroup = matcher.group();
                                octusResult.setName2(matchgroup);
                            }
                        }
                    }
                    if (pattern1.toUpperCase().contains("HUSBAND") || pattern1.contains("Husband's")) {
                        String name = pattern1.toUpperCase().substring(pattern1.toUpperCase().indexOf("NAME") + 4, pattern1.length()).trim();
                        if (name.length() >= 5) {
                            Pattern pattern2 = Pattern.compile("[a-zA-Z][a-zA-Z ]*");
                            Matcher matcher = pattern2.matcher(name);
                            if (matcher.find()) {
                                String matchgroup = matcher.group();
                                octusResult.setName2(matchgroup);
                            }
                        }
                    }
                    if (pattern1.toUpperCase().contains("MOTHER") || pattern1.contains("Mother's")) {
                        String name = pattern1.toUpperCase().substring(pattern1.toUpperCase().indexOf("NAME") + 4, pattern1.length()).trim();
                        if (name.length() >= 5) {
                            Pattern pattern2 = Pattern.compile("[a-zA-Z][a-zA-Z ]*");
                            Matcher matcher = pattern2.matcher(name);
                            if (matcher.find()) {
                                String matchgroup = matcher.group();
                                octusResult.setName2(matchgroup);
                            }
                        }
                    }
                    if (pattern1.toUpperCase().contains("FEMALE")) {
                        octusResult.setGender("F");
                    } else if (pattern1.toUpperCase().contains("MALE")) {
                        octusResult.setGender("M");
                    }

                    // Colons and spaces are removed before the checks. For example, "Ram Kumar"
                    // becomes "RamKumar", which passes the capitalised-words pattern, as does an
                    // all-caps line.
                    String compactLine = pattern1.replaceAll(":", "").replaceAll(" ", "").trim();
                    if (Pattern.matches(".*[0-9].*", compactLine)) {  //contains digits
                        stringArrayList.remove(pattern1);
                        i--;
                    } else if (Pattern.matches("[a-z ].*", compactLine)) //starts with lowercase
                    {
                        stringArrayList.remove(pattern1);
                        i--;
                    } else if (Pattern.matches(".*[!@#,$%&*();_/+=|<>?{}\\[\\]~-].*", pattern1)) { //special char
                        stringArrayList.remove(pattern1);
                        i--;
                    } else if (!Pattern.matches("(^[A-Z](?!\\s)[a-z]*((\\W)?[A-Z][a-z]+)*$)|(^[A-Z ]*$)", compactLine)) { //not capitalised words
                        stringArrayList.remove(pattern1);
                        i--;
                    } else if (compactLine.length() <= 4) { //too short
                        stringArrayList.remove(pattern1);
                        i--;
                    } else if (pattern1.contains("Sex") || pattern1.contains("Date") || pattern1.contains("Fat") || pattern1.contains("Husb") || pattern1.contains("Relation") || pattern1.contains("Moth") || pattern1.toUpperCase().contains("MALE") || pattern1.toUpperCase().contains("MAIE") || pattern1.toUpperCase().contains("CTOR")) {
                        stringArrayList.remove(pattern1);
                        i--;
                    }

                }

                // Exactly two bare lines override any labelled names, in order voter then
                // relative. A single line fills whichever name is still empty.
                if (stringArrayList.size() == 2) {
                    String string1 = "", string2 = "";
                    string1 = stringArrayList.get(0) == null ? " " : stringArrayList.get(0).replaceAll("[-+.^;:#]", "");
                    string2 = stringArrayList.get(1) == null ? " " : stringArrayList.get(1).replaceAll("[-+.^;:#]", "");

                    Pattern p = Pattern.compile("^[A-Z].*");
                    Matcher firstMatcher = p.matcher(string1.trim());
                    Matcher secondMatcher = p.matcher(string2.trim());
                    if (firstMatcher.find()) {
                        octusResult.setName1(string1.trim());
                    }
                    if (secondMatcher.find()) {
                        octusResult.setName2(string2.trim());
                    }

                } else if (stringArrayList.size() == 1 && !octusResult.getName1().isEmpty() && octusResult.getName2().isEmpty()) {
                    String string1 = "";
                    string1 = stringArrayList.get(0) == null ? " " : stringArrayList.get(0).replaceAll("[-+.^:#]", "");

                    Pattern p = Pattern.compile("^[A-Z].*");
                    Matcher firstMatcher = p.matcher(string1.trim());
                    if (firstMatcher.find()) {
                        octusResult.setName2(string1.trim());                                   //only father name/husband name
                    }
                } else if (stringArrayList.size() == 1 && !octusResult.getName2().isEmpty() && octusResult.getName1().isEmpty()) {
                    String string1 = "";
                    string1 = stringArrayList.get(0) == null ? " " : stringArrayList.get(0).replaceAll("[-+.^:#]", "");

                    Pattern p = Pattern.compile("^[A-Z].*");
                    Matcher firstMatcher = p.matcher(string1.trim());
                    if (firstMatcher.find()) {
                        octusResult.setName1(string1.trim());                               //only Voter name
                    }
                }
                octusResult.setExpiryDate("NA");
                octusResult.setDocumentType(Document.VID.toString());
                octusResult.setCode(Utility.SubType.OCR.toString());
                octusResult.setIssuingCountry(Country.IN.toString());

                // The counter on detector persists across frames and is not reset here. After 10
                // frames that have a number but no date, "--" fills the date so the completeness
                // check can pass.
                if (octusResult.getDateOfBirth().isEmpty() && !octusResult.getDocumentNumber1().isEmpty()) {
                    detector.dateOfBirthRetries++;
                    if (detector.dateOfBirthRetries >= 10 ) {
                        octusResult.setDateOfBirth("--");                               //Giving up on the date of birth after 10 attempts
                    }
                }

                // The expiry is always "NA" at this point, so this check comes down to the two
                // names, the date and the document number.
                if (!octusResult.getName1().isEmpty() && !octusResult.getDateOfBirth().isEmpty() && !octusResult.getName2().isEmpty() && !octusResult.getDocumentNumber1().isEmpty() && !octusResult.getExpiryDate().isEmpty()) { //Comparing only once every field is filled

                    String finResultString = octusResult.getName1() + octusResult.getName2() + octusResult.getGender();
                    finResultString = finResultString.replaceAll(" ", "");
                    String tempResultString = tempData.getName1() + tempData.getName2() + tempData.getGender();
                    tempResultString = tempResultString.replaceAll(" ", "");

                    if (tempResultString.length() >= 5) { //Scoring only if the previous result is usable
                        detector.similaritySum = detector.similaritySum + (int) (100.0 * StringSimilarity.similarity(finResultString, tempResultString));
                        detector.scoredFrames++;
                        int percentage = (detector.similaritySum / detector.scoredFrames); //Calculating avg percentage
                    }
                    // When the previous result is shorter than 5, scoredFrames has not been
                    // incremented, so the success branch is reached only after at least one scored
                    // frame.
                    if (tempResultString.length() < 5 || !finResultString.equalsIgnoreCase(tempResultString)) {

                        // Storing name1, name2 and gender makes the next frame the confirming one.
                        tempData.setName1(octusResult.getName1());
                        tempData.setName2(octusResult.getName2());
                        tempData.setGender(octusResult.getGender());
                    } else {
                        octusResult.setFrontIdScanStatus("success");
                        octusResult.setConfidenceIndexF(String.valueOf(detector.similaritySum / detector.scoredFrames));
                        detector.applyWatermark(bitmapFrame);
                        callback.markSideDone(octusResult);
                    }

                }

            }

        }

    }

    /**
     * Accepts an optional sign, digits and an optional decimal point, and needs at least one final
     * digit. For example, "35" and "-3.5" pass, while "3." and "" fail.
     */
    public boolean isNumeric(String str) {
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

}
