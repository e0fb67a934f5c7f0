// Small replacement written for this project for the outside library innovatrics mrz-java
// (com.innovatrics.mrz), which cannot be had here. Only what the project's callers use.
package com.innovatrics.mrz.types;

/**
 * The kind of document, from the first character of its MRZ document code.
 */
public enum MrzDocumentCode {
    Passport("Passport"),
    Visa("Visa"),
    TypeI("ID card (type I)"),
    TypeA("ID card (type A)"),
    TypeC("ID card (type C)");

    private final String label;

    MrzDocumentCode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
