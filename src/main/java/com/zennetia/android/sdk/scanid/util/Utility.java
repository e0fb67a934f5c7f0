/*
 * Holds shared constants only: string keys, integer log status codes and small enums for scan
 * options. None of it has behaviour beyond the built-in enum methods.
 */
package com.zennetia.android.sdk.scanid.util;

public class Utility {
    /**
     * These three keys have string values identical to their names, unlike the two result keys
     * below.
     */
    public static final String OCTUS_CALLBACK = "OCTUS_CALLBACK";
    public static final String OCTUS_SETTINGS = "OCTUS_SETTINGS";
    public static final String OCTUS_CLASS_REFERENCE = "OCTUS_CLASS_REFERENCE";
    /**
     * The constant names carry an OCTUS_ prefix that their values lack, so a lookup by literal
     * must use "SCANNED_DATA" or "ERROR_CODE".
     */
    public static final String OCTUS_RESULT_SCANNED_DATA = "SCANNED_DATA";
    public static final String OCTUS_RESULT_ERROR_CODE = "ERROR_CODE";

    /**
     * Codes 0 to 29 run without gaps, and no two status codes share a value.
     */
    public static final int LOG_STATUS_NO_ID_DETECTED = 0;
    public static final int LOG_STATUS_ID_TOO_FAR = 1;
    public static final int LOG_STATUS_ID_TOO_CLOSE = 2;
    public static final int LOG_STATUS_ID_CLOSE_TO_TOP = 3;
    public static final int LOG_STATUS_ID_CLOSE_TO_BOTTOM = 4;
    public static final int LOG_STATUS_ID_UNDER_EXPOSED = 5;
    public static final int LOG_STATUS_ID_OVER_EXPOSED = 6;
    public static final int LOG_STATUS_ID_NOT_CLEAR = 7;
    public static final int LOG_STATUS_STABLE_ID_DETECTED = 8;
    public static final int LOG_STATUS_ID_AUTO_CAPTURED_SUCCESS = 9;
    public static final int LOG_STATUS_ID_MANUAL_CAPTURED_SUCCESS = 10;
    public static final int LOG_STATUS_ID_NOT_CAPTURED = 11;
    public static final int LOG_STATUS_FRONT_ID_SUCCESS = 12;
    public static final int LOG_STATUS_BACK_ID_SUCCESS = 13;
    public static final int LOG_STATUS_FRONT_ID_UNSUCCESS = 14;
    public static final int LOG_STATUS_BACK_ID_UNSUCCESS = 15;
    public static final int LOG_STATUS_ID_ASPECT_RATIO_INCORRECT = 16;
    public static final int LOG_STATUS_ID_DATA_MATCHED = 17;
    public static final int LOG_STATUS_ID_PREV_DATA_UNMATCHED = 18;
    public static final int LOG_STATUS_SKIPPED_FRAME = 19;
    public static final int LOG_STATUS_ID_IMAGE_NOT_DETECTED = 20;
    public static final int LOG_STATUS_SCAN_WRONG_ORIENTATION = 21;
    public static final int LOG_STATUS_ID_DATA_MISSING = 22;
    public static final int LOG_STATUS_ID_FRONT_DATA_NOT_EXTRACTED = 23;
    public static final int LOG_STATUS_ID_BACK_DATA_NOT_EXTRACTED = 24;
    public static final int LOG_STATUS_ID_FACE_NOT_CAPTURED = 25;
    public static final int LOG_STATUS_TIMEOUT = 26;
    public static final int LOG_STATUS_FACE_DETECTOR_NOT_AVAILABLE = 27;
    public static final int LOG_STATUS_TEXT_DETECTOR_NOT_AVAILABLE = 28;
    public static final int LOG_STATUS_BARCODE_DETECTOR_NOT_AVAILABLE = 29;
    /**
     * A second block runs from 101 to 106, and 30 to 100 are not assigned here.
     */
    public static final int LOG_STATUS_LICENCE_INVALID = 101;
    public static final int LOG_STATUS_LICENCE_EXPIRED = 102;
    public static final int LOG_STATUS_CAMERA_PREVIEW_NOT_FOUND = 103;
    public static final int LOG_STATUS_CAMERA_PERMISSION_DENIED = 104;
    public static final int LOG_STATUS_SCAN_INTERRUPTED = 105;
    public static final int LOG_STATUS_ID_SPECIFICATION_NOT_FOUND = 106;

    /**
     * Reordering the constants of any enum here changes their ordinal() values, and renaming one
     * changes name() and valueOf() results.
     */
    public enum ScanMode {
        AUTO,
        MANUAL
    }

    /**
     * The trailing comma after NO is legal Java and adds no constant.
     */
    public enum Status {
        YES,
        NO,
    }

    /**
     * FRONT_BACK is its own constant, not a combination of FRONT and BACK.
     */
    public enum Side {
        FRONT,
        BACK,
        FRONT_BACK
    }

    /**
     * NONE is the third constant, so its ordinal is 2.
     */
    public enum Alert {
        SOUND,
        VIBRATION,
        NONE,
        SOUND_VIBRATION
    }

    public enum Language {
        FR, EN, ES, HI, AR
    }

    public enum DataPoints {
        ALL,
        ANY
    }

    public enum SubType {
        OCR, QR_CODE, MRZ, PDF417, CODE_39
    }

    public enum Orientation {
        FLAT_TO_SURFACE,
        ALL_ANGLES
    }
}
