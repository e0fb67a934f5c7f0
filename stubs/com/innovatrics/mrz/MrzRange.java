// Small replacement written for this project for the outside library innovatrics mrz-java
// (com.innovatrics.mrz), which cannot be had here. Only what the project's callers use.
package com.innovatrics.mrz;

/**
 * A stretch of one MRZ line: columns column (inclusive) to columnTo (exclusive) of row.
 */
public class MrzRange {

    public final int column;
    public final int columnTo;
    public final int row;

    /**
     * No check that column is at most columnTo here, unlike the library, which throws
     * IllegalArgumentException.
     */
    public MrzRange(int column, int columnTo, int row) {
        this.column = column;
        this.columnTo = columnTo;
        this.row = row;
    }
}
