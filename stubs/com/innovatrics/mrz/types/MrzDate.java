// Small replacement written for this project for the outside library innovatrics mrz-java
// (com.innovatrics.mrz), which cannot be had here. Only what the project's callers use.
package com.innovatrics.mrz.types;

/**
 * An MRZ date (YYMMDD); year has two digits, as written in the MRZ.
 */
public class MrzDate {

    public final int year;
    public final int month;
    public final int day;

    public MrzDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
