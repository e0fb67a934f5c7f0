/*
 * Static settings for the OCR language data: the language code, a trained-data file name fixed
 * from it when the class loads, and a data path that stays null until assigned.
 */
package com.zennetia.android.sdk.octus.ocr;

import java.io.File;

public class TrainedDataPaths {
    public static String language = "mcr";
    /**
     * Derived from the language, e.g. "mcr" gives "mcr.traineddata".
     */
    public static String trainedDataFileName = language + ".traineddata";

    public static String dataPath;

    public static String getDataPath() {
        return dataPath;
    }

    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        // True if the directory already exists or mkdirs created it.
        return dir.exists() || dir.mkdirs();
    }

    public static String getLanguage() {
        return language;
    }
}
