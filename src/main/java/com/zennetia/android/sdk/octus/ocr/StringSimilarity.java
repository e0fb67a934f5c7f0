package com.zennetia.android.sdk.octus.ocr;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Static helpers: how alike two OCR readings are, and a few display and locale conversions.
 */
public class StringSimilarity {

    /**
     * Levenshtein ratio: 1 - editDistance / length of the longer string, from 0 (nothing alike)
     * to 1 (equal). Two empty strings count as equal.
     */
    public static double similarity(String s1, String s2) {
        // A null string throws NullPointerException here.
        int longer = Math.max(s1.length(), s2.length());
        if (longer == 0) {
            return 1.0;
        }
        // For example, "kitten" and "sitting" are 3 edits apart and the longer is 7, giving 4/7,
        // about 0.571.
        return (longer - editDistance(s1, s2)) / (double) longer;
    }

    /**
     * The same 0..1 measure as similarity, for the callers that compare whole field sets.
     */
    public static double score(String s1, String s2) {
        return similarity(s1, s2);
    }

    /**
     * Keeps only two rows of the Levenshtein table, so memory grows with the length of s2 alone.
     */
    private static int editDistance(String s1, String s2) {
        int[] previous = new int[s2.length() + 1];
        int[] current = new int[s2.length() + 1];
        for (int j = 0; j <= s2.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= s1.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= s2.length(); j++) {
                // A match costs 0 and a substitution 1; an insertion or a deletion also costs 1.
                int cost = s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            // After the swap, previous holds the row just filled, which is why the result is read
            // from previous.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[s2.length()];
    }

    /**
     * Converts density-independent pixels to pixels with the screen density, rounded.
     */
    public static int dpToPx(int dp) {
        // Uses the system density, not a Context's; 10 dp at density 2.5 gives 25 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The display's rotation as a Surface.ROTATION_* constant (0 to 3), not in degrees.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Switches the context's resources (and the default locale) to the given language code, e.g.
     * "fr"; views inflated afterwards use its strings.
     */
    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        // This changes the default locale for the whole process, not only this context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
