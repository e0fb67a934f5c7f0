package com.zennetia.android.sdk.octus.ocr;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the data elements of an AAMVA driver-licence barcode (the PDF417 text) into the named
 * fields AamvaLicenceParser asks for. Each element is a line starting with its three-letter id
 * (DAQ, DCS, ...); the first element follows the header and the subfile type ("DL" or "ID").
 * Dates are given as DDMMYYYY, the form DateFieldParser.parseDate reads.
 */
public class AamvaFieldReader {

    /** Where the first subfile's data starts: its type followed by an element id. */
    private static final Pattern SUBFILE_START = Pattern.compile("(?:DL|ID)(?=D[A-Z]{2})");
    /**
     * Matched against the whole line: the id is the first three characters, the value all the
     * rest.
     */
    private static final Pattern ELEMENT = Pattern.compile("(D[A-Z]{2})(.*)");

    public String text;

    public AamvaFieldReader(String text) {
        this.text = text;
    }

    public HashMap<String, String> readFields() {
        HashMap<String, String> elements = new HashMap<>();
        // Elements end at CR, LF or the record separator; any empty piece matches no element and
        // is dropped.
        for (String line : text.split("[\\r\\n\\u001e]+")) {
            // A header line carries the first element after the subfile type; a header line
            // without one is skipped.
            if (line.startsWith("@") || line.startsWith("ANSI") || line.startsWith("AAMVA")) {
                Matcher start = SUBFILE_START.matcher(line);
                if (!start.find()) {
                    continue;
                }
                line = line.substring(start.end());
            } else if (SUBFILE_START.matcher(line).lookingAt()) {
                line = line.substring(2);
            }
            Matcher element = ELEMENT.matcher(line);
            // The first occurrence of an id wins, so a later subfile cannot replace a value.
            if (element.matches() && !elements.containsKey(element.group(1))) {
                elements.put(element.group(1), element.group(2).trim());
            }
        }

        // DCS is preferred; DAB is read only when DCS is absent.
        String lastName = elements.containsKey("DCS") ? elements.get("DCS") : elements.get("DAB");
        String firstName = elements.get("DAC");
        String middleName = elements.get("DAD");

        // DCT (AAMVA 2003 to 2005) holds all given names: the first, then any middle names.
        String givenNames = elements.get("DCT");
        if (firstName == null && givenNames != null) {
            // A limit of 2 keeps later given names together: "JOHN PAUL GEORGE" gives first JOHN
            // and middle "PAUL GEORGE".
            String[] parts = givenNames.split("[, ]+", 2);
            firstName = parts[0];
            if (middleName == null && parts.length > 1) {
                middleName = parts[1];
            }
        }

        // DAA (AAMVA 2000) is the full name, "LAST,FIRST,MIDDLE" where commas are used.
        String fullName = elements.get("DAA");
        // A DAA with no comma is returned only as Name; its parts fill only what the newer
        // elements left empty.
        if (fullName != null && fullName.contains(",")) {
            // "DOE,JOHN,PAUL" gives last DOE, first JOHN, middle PAUL.
            String[] parts = fullName.split(",");
            if (lastName == null) {
                lastName = parts[0].trim();
            }
            if (firstName == null && parts.length > 1) {
                firstName = parts[1].trim();
            }
            if (middleName == null && parts.length > 2) {
                middleName = parts[2].trim();
            }
        }

        HashMap<String, String> fields = new HashMap<>();
        // Absent elements leave their key out of the map rather than mapping it to null.
        put(fields, "DriverLicenseNumber", elements.get("DAQ"));
        put(fields, "LastName", lastName);
        put(fields, "FirstName", firstName);
        put(fields, "MiddleName", middleName);
        put(fields, "Name", fullName);
        put(fields, "Address", elements.get("DAG"));
        put(fields, "Address2", elements.get("DAH"));
        put(fields, "City", elements.get("DAI"));
        put(fields, "State", elements.get("DAJ"));
        put(fields, "ZipCode", elements.get("DAK"));
        put(fields, "Sex", elements.get("DBC"));
        put(fields, "DOB", toDayMonthYear(elements.get("DBB")));
        put(fields, "LicenseIssuedDate", toDayMonthYear(elements.get("DBD")));
        put(fields, "LicenseExpirationDate", toDayMonthYear(elements.get("DBA")));
        return fields;
    }

    private static void put(HashMap<String, String> fields, String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
    }

    /**
     * AAMVA dates are CCYYMMDD (the 2000 standard, and Canada) or MMDDCCYY (the US since 2003);
     * a month never starts with 19 or 20, so the first two digits tell them apart. Anything but
     * eight digits gives null.
     */
    private static String toDayMonthYear(String date) {
        if (date == null || !date.matches("\\d{8}")) {
            return null;
        }
        if (date.startsWith("19") || date.startsWith("20")) {
            // "19850412" (CCYYMMDD) becomes "12041985".
            return date.substring(6, 8) + date.substring(4, 6) + date.substring(0, 4);
        }
        // "04121985" (MMDDCCYY) becomes "12041985".
        return date.substring(2, 4) + date.substring(0, 2) + date.substring(4, 8);
    }
}
