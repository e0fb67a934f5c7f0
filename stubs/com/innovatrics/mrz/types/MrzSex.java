// Small replacement written for this project for the outside library innovatrics mrz-java
// (com.innovatrics.mrz), which cannot be had here. Only what the project's callers use.
package com.innovatrics.mrz.types;

/**
 * The sex field of an MRZ; mrz is its character ('X' also stands for the filler '<').
 */
public enum MrzSex {
    Male('M'),
    Female('F'),
    Unspecified('X');

    public final char mrz;

    MrzSex(char mrz) {
        this.mrz = mrz;
    }
}
