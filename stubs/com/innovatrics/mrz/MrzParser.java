// Small replacement written for this project for the outside library innovatrics mrz-java
// (com.innovatrics.mrz), which cannot be had here. Only what the project's callers use.
package com.innovatrics.mrz;

import com.innovatrics.mrz.types.MrzDate;
import com.innovatrics.mrz.types.MrzDocumentCode;
import com.innovatrics.mrz.types.MrzSex;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads ICAO 9303 machine readable zones: TD1 (3 x 30), TD2 (2 x 36), TD3 / passport (2 x 44)
 * and the visas MRV-A (2 x 44) and MRV-B (2 x 36).
 */
public class MrzParser {

    private final String[] rows;

    /**
     * @param mrz the MRZ lines, one per line
     */
    public MrzParser(String mrz) {
        rows = mrz.split("\n");
    }

    /**
     * @return the text in the range, fillers '<' turned into spaces, trimmed
     */
    public String parseString(MrzRange range) {
        return raw(range).replace('<', ' ').trim();
    }

    /**
     * Parses OCR'd MRZ text. Spaces are removed and the first run of lines that look like one
     * MRZ (three of 30 characters, or two of 36 or of 44) is read; other lines are ignored.
     *
     * @throws IllegalArgumentException when the text holds no MRZ or a field cannot be read
     */
    public static MrzRecord parse(String mrz) {
        if (mrz == null) {
            throw new IllegalArgumentException("No MRZ");
        }
        // Unlike mrz-java, which takes only the MRZ rows, requires equal row lengths and throws
        // MrzParseException, this stub skips other lines, reads the first fitting block and throws
        // IllegalArgumentException.
        List<String> lines = new ArrayList<>();
        for (String line : mrz.split("\r?\n|\r")) {
            line = line.replaceAll("\\s", "").toUpperCase();
            if (line.matches("[A-Z0-9<]+")
                    && (line.length() == 30 || line.length() == 36 || line.length() == 44)) {
                lines.add(line);
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            int length = lines.get(i).length();
            int count = length == 30 ? 3 : 2;
            if (i + count > lines.size()) {
                break;
            }
            boolean sameLength = true;
            for (int j = 1; j < count; j++) {
                sameLength &= lines.get(i + j).length() == length;
            }
            if (sameLength) {
                return new MrzParser(String.join("\n", lines.subList(i, i + count))).parseRecord();
            }
        }
        throw new IllegalArgumentException("No MRZ lines found");
    }

    private MrzRecord parseRecord() {
        int length = rows[0].length();
        MrzRecord r = new MrzRecord(String.join("\n", rows));
        r.code1 = rows[0].charAt(0);
        r.code2 = rows[0].charAt(1);
        r.code = documentCode(r.code1);
        r.issuingCountry = parseString(new MrzRange(2, 5, 0));

        if (length == 30) {
            // TD1
            r.documentNumber = documentNumber(new MrzRange(5, 14, 0), new MrzRange(15, 30, 0));
            r.dateOfBirth = date(new MrzRange(0, 6, 1));
            r.sex = sex(rows[1].charAt(7));
            r.expirationDate = date(new MrzRange(8, 14, 1));
            r.nationality = parseString(new MrzRange(15, 18, 1));
            setNames(r, new MrzRange(0, 30, 2));
            String composite = raw(new MrzRange(5, 30, 0)) + raw(new MrzRange(0, 7, 1))
                    + raw(new MrzRange(8, 15, 1)) + raw(new MrzRange(18, 29, 1));
            r.validComposite = checkDigit(composite) == rows[1].charAt(29);
            return r;
        }

        // Two-line formats share the layout of the second line up to the expiry date.
        setNames(r, new MrzRange(5, length, 0));
        boolean visa = r.code1 == 'V';
        if (length == 36 && !visa) {
            // TD2: a long document number goes on in the optional data
            r.documentNumber = documentNumber(new MrzRange(0, 9, 1), new MrzRange(28, 35, 1));
        } else {
            r.documentNumber = parseString(new MrzRange(0, 9, 1));
        }
        r.nationality = parseString(new MrzRange(10, 13, 1));
        r.dateOfBirth = date(new MrzRange(13, 19, 1));
        r.sex = sex(rows[1].charAt(20));
        r.expirationDate = date(new MrzRange(21, 27, 1));
        if (visa) {
            // MRV-A and MRV-B have no composite check digit: all field check digits must match.
            r.validComposite = checkDigit(raw(new MrzRange(0, 9, 1))) == rows[1].charAt(9)
                    && checkDigit(raw(new MrzRange(13, 19, 1))) == rows[1].charAt(19)
                    && checkDigit(raw(new MrzRange(21, 27, 1))) == rows[1].charAt(27);
        } else {
            String composite = raw(new MrzRange(0, 10, 1)) + raw(new MrzRange(13, 20, 1))
                    + raw(new MrzRange(21, length - 1, 1));
            r.validComposite = checkDigit(composite) == rows[1].charAt(length - 1);
        }
        return r;
    }

    private String raw(MrzRange range) {
        return rows[range.row].substring(range.column, range.columnTo);
    }

    /**
     * Reads a nine-character document number. When its check digit is '<' the number is longer
     * and goes on in the optional data, up to the digit before the optional data's fillers (which
     * is the number's check digit).
     */
    private String documentNumber(MrzRange number, MrzRange optional) {
        String value = raw(number);
        if (rows[number.row].charAt(number.columnTo) == '<') {
            String rest = raw(optional);
            int end = rest.indexOf('<');
            if (end < 0) {
                end = rest.length();
            }
            if (end > 0) {
                value = value + rest.substring(0, end - 1);
            }
        }
        return value.replace('<', ' ').trim();
    }

    /** Surname, then "<<", then the given names separated by '<'. */
    private void setNames(MrzRecord r, MrzRange range) {
        String names = raw(range);
        int split = names.indexOf("<<");
        String surname = split < 0 ? names : names.substring(0, split);
        String givenNames = split < 0 ? "" : names.substring(split + 2);
        r.surname = surname.replace('<', ' ').trim().replaceAll(" +", " ");
        r.givenNames = givenNames.replace('<', ' ').trim().replaceAll(" +", " ");
    }

    private MrzDate date(MrzRange range) {
        String yymmdd = raw(range);
        if (!yymmdd.matches("\\d{6}")) {
            throw new IllegalArgumentException("Invalid MRZ date: " + yymmdd);
        }
        return new MrzDate(Integer.parseInt(yymmdd.substring(0, 2)),
                Integer.parseInt(yymmdd.substring(2, 4)),
                Integer.parseInt(yymmdd.substring(4, 6)));
    }

    private static MrzSex sex(char c) {
        switch (c) {
            case 'M':
                return MrzSex.Male;
            case 'F':
                return MrzSex.Female;
            case 'X':
            case '<':
                return MrzSex.Unspecified;
            default:
                throw new IllegalArgumentException("Invalid MRZ sex: " + c);
        }
    }

    private static MrzDocumentCode documentCode(char code1) {
        switch (code1) {
            case 'P':
                return MrzDocumentCode.Passport;
            case 'V':
                return MrzDocumentCode.Visa;
            case 'I':
                return MrzDocumentCode.TypeI;
            case 'A':
                return MrzDocumentCode.TypeA;
            case 'C':
                return MrzDocumentCode.TypeC;
            default:
                throw new IllegalArgumentException("Unknown MRZ document code: " + code1);
        }
    }

    /** ICAO 9303 check digit: weights 7, 3, 1; '<' is 0, A-Z are 10-35. */
    private static char checkDigit(String s) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int value = c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10;
            sum += value * weights[i % 3];
        }
        return (char) ('0' + sum % 10);
    }
}
