package com.zennetia.android.sdk.facesdk.support;

/**
 * Static text only; the entry order decides which prompt each MESSAGE_INDEX shows.
 */
public class Utility {

    /**
     * Prompts shown while the face capture waits for a blink. FaceStabilityDetector picks one with
     * its 1-based messageIndex (entry messageIndex - 1), so valid indexes are 1 to 3.
     */
    public static final String[] EYE_BLINK_MESSAGES = {
            "Blink your eyes",
            "Please blink",
            "Close and open your eyes"
    };
}
