/*
 * Smooths OCR readings of three fields across frames, so that a single misread frame does not
 * change the reported value. Each field keeps its own history list and its current stable value.
 * stabilizeFields is called once per frame with the new readings and returns the stable values, so
 * the lists and stable values carry state from one call to the next.
 */
package com.zennetia.android.sdk.octus.ocr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TextStabilizer {
    public List<String> historyB = new ArrayList<>();
    public List<String> historyA = new ArrayList<>();
    public List<String> historyC = new ArrayList<>();

    public String stableValueC;
    public String stableValueA;
    public String stableValueB;

    /**
     * The long form is c, nine digits or d, then a, or 0 or 8 followed by a digit or d, giving 11
     * or 12 characters; the short forms are 8 characters.
     */
    public static final Pattern CODE_PATTERN_LONG =
            Pattern.compile("c[0-9d]{9}(a|0[0-9d]|8[0-9d])");
    public static final Pattern CODE_PATTERN_SHORT_C =
            Pattern.compile("c[0-9d]{6}c");
    public static final Pattern CODE_PATTERN_SHORT_A =
            Pattern.compile("a[0-9d]{6}c");

    public static class StabilizedFields {
        public String valueA = "";
        public String valueB = "";
        public String valueC = "";

        /**
         * The arguments come in a, c, b order, not a, b, c.
         */
        public StabilizedFields(String a, String c, String b) {
            this.valueA = a;
            this.valueB = b;
            this.valueC = c;
        }
    }

    // For each field a new reading replaces the kept value when it is the first one
    // or already appears at least three times in the recent history (up to eight entries).
    public final StabilizedFields stabilizeFields(StabilizedFields curr) {

        // A null reading leaves this field's history and stable value untouched. Matches are
        // counted before the new value is added: with history [X, X, Y], an X counts 2 and is not
        // kept, and the next X counts 3 and replaces the stable value.
        if (curr.valueA != null) {
            String confA = null;
            if (historyA.isEmpty()) {
                confA = curr.valueA;
            } else {
                int stable = 0;
                for (String hist : historyA) {
                    if (curr.valueA.equals(hist)) {
                        stable++;
                    }
                }
                if (stable >= 3) {
                    confA = curr.valueA;
                }
                // The oldest entry is dropped before the add, so the history never holds more than
                // eight entries.
                if (historyA.size() >= 8) {
                    historyA.remove(0);
                }
            }
            historyA.add(curr.valueA);

            // The first reading ever is taken at once, even before it is confirmed.
            if (stableValueA == null || confA != null) {
                stableValueA = curr.valueA;
            }
        }


        // Fields C and B repeat the same steps, each with its own history.
        if (curr.valueC != null) {
            String confC = null;
            if (historyC.isEmpty()) {
                confC = curr.valueC;
            } else {
                int stable = 0;
                for (String hist : historyC) {
                    if (curr.valueC.equals(hist)) {
                        stable++;
                    }
                }
                if (stable >= 3) {
                    confC = curr.valueC;
                }
                if (historyC.size() >= 8) {
                    historyC.remove(0);
                }
            }
            historyC.add(curr.valueC);

            if (stableValueC == null || confC != null) {
                stableValueC = curr.valueC;
            }
        }


        if (curr.valueB != null) {
            String confB = null;
            if (historyB.isEmpty()) {
                confB = curr.valueB;
            } else {
                int stable = 0;
                for (String hist : historyB) {
                    if (curr.valueB.equals(hist)) {
                        stable++;
                    }
                }
                if (stable >= 3) {
                    confB = curr.valueB;
                }
                if (historyB.size() >= 8) {
                    historyB.remove(0);
                }
            }
            historyB.add(curr.valueB);

            if (stableValueB == null || confB != null) {
                stableValueB = curr.valueB;
            }
        }
        // A field that has never had a non-null reading is returned as null.
        return new StabilizedFields(stableValueA, stableValueC, stableValueB);
    }
}
