package com.zennetia.android.sdk.octus.ocr;

/**
 * Holds whether a GSTIN passed format and check-character validation; any exception leaves valid
 * false.
 */
public class GstinValidator {

    public boolean valid;

    public GstinValidator(String gstin) {
        try {
            setValid(isValidGstin(gstin));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

//1. GSTIN of length 15 characters
//2. First two characters of GSTIN are numeric only
//3. 13th character of GSTIN is 'Z'
//4. The last character of GSTIN is a check digit

    public static boolean isValidGstin(String gstIn) throws Exception {

        gstIn = gstIn.trim();

        // Fifteen characters: two digits, five letters, four digits, a letter, a non-zero
        // alphanumeric, a literal Z and the check character.
        if (!gstIn.matches("[0-9]{2}[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}[1-9A-Za-z]{1}[Z]{1}[0-9a-zA-Z]{1}")) return false;

        Boolean valid = false;
        String gstin = gstIn.substring(0, gstIn.length() - 1);

        try{
            if (gstin == null)
                throw new Exception("GSTIN supplied for checkdigit calculation is null");
            String chrs = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            int mod = chrs.length(); // Modulus
            char[] cpChars = chrs.toCharArray();
            char[] inputChars = gstin.trim().toUpperCase().toCharArray();

            int factor = 2;
            int sum = 0;
            int checkCodePoint = 0;
            // Base-36 check: from the rightmost of the first 14 characters, weights alternate
            // 2,1,2...; each product is folded as quotient plus remainder of 36.
            for (int i = inputChars.length - 1; i >= 0; i--)
            {
                int codePoint = -1;
                for (int j = 0; j < cpChars.length; j++)
                {
                    if (cpChars[j] == inputChars[i]) {
                        codePoint = j;
                    }
                }
                int digit = factor * codePoint;
                factor = (factor == 2) ? 1 : 2;
                digit = (digit / mod) + (digit % mod);
                sum += digit;
            }
            // Check value is the amount that lifts the sum to a multiple of 36, e.g. sum 100 gives
            // (36-28)%36 = 8, the character 8.
            checkCodePoint = (mod - (sum % mod)) % mod;
            // The regex allows lowercase and the computed character is uppercase, so case is
            // ignored here.
            valid = gstIn.trim().equalsIgnoreCase(gstin + cpChars[checkCodePoint]);
        }catch(Exception e){
            throw e;
        }
        return valid;
    }
}
