// Small replacement written for this project for the outside library innovatrics mrz-java
// (com.innovatrics.mrz), which cannot be had here. Only what the project's callers use.
package com.innovatrics.mrz;

import com.innovatrics.mrz.types.MrzDate;
import com.innovatrics.mrz.types.MrzDocumentCode;
import com.innovatrics.mrz.types.MrzSex;

/**
 * The fields of one parsed MRZ. Text fields have fillers turned into spaces and are trimmed.
 */
public class MrzRecord {

    public MrzDocumentCode code;
    public char code1;
    public char code2;
    public String issuingCountry;
    public String documentNumber;
    public String surname;
    public String givenNames;
    public String nationality;
    public MrzDate dateOfBirth;
    public MrzSex sex;
    public MrzDate expirationDate;
    /** True when the composite check digit matches (visas, which have none: all field check digits). */
    public boolean validComposite;

    private final String mrz;

    MrzRecord(String mrz) {
        this.mrz = mrz;
    }

    /**
     * @return the MRZ lines this record was parsed from, joined by '\n'
     */
    public String toMrz() {
        return mrz;
    }
}
