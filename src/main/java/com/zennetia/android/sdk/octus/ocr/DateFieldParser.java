package com.zennetia.android.sdk.octus.ocr;

import java.util.Calendar;
import java.util.HashMap;

public class DateFieldParser {
    public AamvaFieldReader parser;

    public HashMap<String, String> fields;

    /**
     * Reads the AAMVA barcode fields from the given barcode text at construction.
     */
    public DateFieldParser(String barcodeText) {
        this.parser = new AamvaFieldReader(barcodeText);
        this.fields = parser.readFields();
    }

    public Calendar parseDate(String date) {
        // An eight-digit date whose last four digits are at most 1231 ends in MMDD, so it is read
        // as YYYYMMDD; otherwise they are the year and it is read as DDMMYYYY. For example
        // 25121990 gives 25 Dec 1990, and 19901225 is also 25 Dec 1990.
        String style = Integer.parseInt(date.substring(4, 8)) <= 1231 ? "Other" : "ISO";

        int year;
        int month;
        int day;

        // Milliseconds are not reset by set, so they keep the current time's value.
        Calendar cal = Calendar.getInstance();

        if (style.equals("ISO")) {
            year = Integer.parseInt(date.substring(4, 8));
            day = Integer.parseInt(date.substring(0, 2));
            month = Integer.parseInt(date.substring(2, 4));
        } else {
            year = Integer.parseInt(date.substring(0, 4));
            month = Integer.parseInt(date.substring(4, 6));
            day = Integer.parseInt(date.substring(6, 8));
        }

        // Calendar months are zero-based
        cal.set(year, month - 1, day, 0, 0, 0);
        return cal;
    }
}
