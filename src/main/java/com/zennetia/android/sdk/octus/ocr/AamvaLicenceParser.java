/*
 * Turns a decoded driver-licence barcode string into the fields of a shared OctusResult. It reads
 * named fields and dates from a DateFieldParser built over the barcode text, cleans each value,
 * and falls back to splitting the single "Name" field when separate name fields are absent. Every
 * field is written to octusResult, but the result is passed on only when a licence number was
 * found. Passing it on calls detector.applyWatermark(null) and then markQrDone on the callback
 * cast to IdScanDetector, so the callback given to the constructor must be an IdScanDetector or
 * the cast throws ClassCastException.
 */
package com.zennetia.android.sdk.octus.ocr;

import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AamvaLicenceParser {

    public OctusResult octusResult;
    public ResultCallback callback;
    public IdScanDetector detector;


    public AamvaLicenceParser(IdScanDetector idScanDetector,OctusResult result,ResultCallback resultCallback ) {
        detector=idScanDetector;
        callback=resultCallback;
        octusResult=result;
    }

    public void parseLicence(String barcodeValue, TempDataPoint tempDataPoints) {

        // Barcode strings shorter than 20 characters are ignored entirely: nothing is written to
        // octusResult and no callback is made.
        if (barcodeValue.length() >= 20) {
            DateFieldParser dateFieldParser = new DateFieldParser(barcodeValue);

            String licenceNumber = dateFieldParser.fields.get("DriverLicenseNumber");
            // Dots are stripped after trimming, so a licence number read as " A12.345 " becomes
            // "A12345"; a missing number becomes "", which later blocks delivery.
            String idNumber = licenceNumber != null && !licenceNumber.isEmpty() ? licenceNumber.trim().replaceAll("[.]", "") : "";

            String firstname = dateFieldParser.fields.get("FirstName");
            String name1;
            if (firstname == null || firstname.isEmpty()) {
                String fullName = dateFieldParser.fields.get("Name");
                if (fullName == null || fullName.isEmpty()) {
                    name1 = "";
                } else {
                    String[] splitNames = fullName.split(" ");
                    // With four or more words, for example "JOHN PAUL SMITH JR", the first name is
                    // "JOHN PAUL SMITH"; with three or fewer, only the first word is used, so
                    // "JOHN PAUL SMITH" gives "JOHN".
                    if (splitNames.length > 3) {
                        // all words but the last (the last name) are taken as the first name
                        String firstName = "";
                        for (int i = 0; i < splitNames.length - 1; i++) {
                            firstName += splitNames[i].trim();
                            // A space is added only between kept words, so no trailing space
                            // follows the last one.
                            if (i < splitNames.length - 2) {
                                firstName += " ";
                            }
                        }
                        name1 = firstName;
                    } else {
                        name1 = splitNames[0];
                        name1 = name1.trim();
                    }
                }
            } else {
                name1 = firstname.trim();
            }

            String lastname = dateFieldParser.fields.get("LastName");
            String name2;
            if (lastname == null || lastname.isEmpty()) {
                String fullName = dateFieldParser.fields.get("Name");
                if (fullName != null && !fullName.isEmpty()) {
                    String[] splitNames = fullName.split(" ");
                    // A one-word Name yields an empty last name; otherwise the last word is used,
                    // so "JOHN SMITH" gives "SMITH".
                    if (splitNames.length != 1) {
                        name2 = splitNames[splitNames.length - 1];
                        name2 = name2.trim();
                    } else {
                        name2 = "";
                    }
                } else {
                    name2 = "";
                }
            } else {
                name2 = lastname.trim();
            }

            // the middle name is read but not stored in the result
            String middlename = dateFieldParser.fields.get("MiddleName");
            String mname = "";
            if (middlename != null && !middlename.isEmpty()) {
                middlename = middlename.trim();
                mname = middlename;
            } else {
                String fullName = dateFieldParser.fields.get("Name");
                if (fullName != null && !fullName.isEmpty()) {
                    String[] splitNames = fullName.split(" ");
                    // A middle name is taken from Name only when it has exactly three words, for
                    // example "JOHN PAUL SMITH" gives "PAUL".
                    mname = splitNames.length == 3 ? splitNames[1].trim() : "";
                }
            }

            String addressln1 = dateFieldParser.fields.get("Address");
            addressln1 = addressln1 != null && !addressln1.isEmpty() ? addressln1.trim() : "";

            String addressln2 = dateFieldParser.fields.get("Address2");
            addressln2 = addressln2 != null && !addressln2.isEmpty() ? addressln2.trim() : "";

            String city = dateFieldParser.fields.get("City");
            city = city != null && !city.isEmpty() ? city.trim() : "";

            String state = dateFieldParser.fields.get("State");
            state = state != null && !state.isEmpty() ? state.trim().toUpperCase() : "";

            String postcode = dateFieldParser.fields.get("ZipCode");
            postcode = postcode != null && !postcode.isEmpty() ? postcode.trim() : "";
            String gender = "";
            String sex = dateFieldParser.fields.get("Sex");
            if (sex != null && !sex.isEmpty()) {
                sex = sex.trim();
                // Numeric sex codes are mapped, "1" to M and "2" to F; any other value is kept
                // upper-cased, so "f" becomes "F".
                if (sex.equals("1")) {
                    gender = "M";
                } else if (sex.equals("2")) {
                    gender = "F";
                } else {
                    gender = sex.toUpperCase();
                }
            }

            String dateOfBirth = dateFieldParser.fields.get("DOB");
            // A date is parsed only when its field is present and non-empty; otherwise formatDate
            // receives null and the stored date is "".
            String formattedDateOfBirth = formatDate(dateOfBirth != null && !dateOfBirth.isEmpty() ? dateFieldParser.parseDate(dateOfBirth) : null);

            String issuedDate = dateFieldParser.fields.get("LicenseIssuedDate");
            String formattedIssuedDate = formatDate(issuedDate != null && !issuedDate.isEmpty() ? dateFieldParser.parseDate(issuedDate) : null);

            String expiryDate = dateFieldParser.fields.get("LicenseExpirationDate");
            String formattedExpiryDate = formatDate(expiryDate != null && !expiryDate.isEmpty() ? dateFieldParser.parseDate(expiryDate) : null);

            // All fields are written before the licence-number check, so octusResult is updated
            // even when no callback follows.
            octusResult.setDocumentType(Document.DRV.toString());
            octusResult.setCode(Utility.SubType.PDF417.toString());
            octusResult.setDocumentNumber1(idNumber);
            octusResult.setName1(name1);
            octusResult.setName2(name2);
            octusResult.setAddress1(addressln1);
            octusResult.setAddress2(addressln2);
            octusResult.setCity(city);
            octusResult.setState(state);
            octusResult.setPostCode(postcode);
            octusResult.setGender(gender);
            octusResult.setDateOfBirth(formattedDateOfBirth);
            octusResult.setIssueDate(formattedIssuedDate);
            octusResult.setExpiryDate(formattedExpiryDate);


            // Delivery depends only on the licence number; an empty number leaves the result
            // unsent.
            if (!octusResult.getDocumentNumber1().isEmpty() ) {
                // When only a last name was found, it is copied into Name1 so that the first-name
                // slot is never empty while Name2 holds a value.
                if (octusResult.getName1().isEmpty() && !octusResult.getName2().isEmpty()) {
                    octusResult.setName1(octusResult.getName2());
                }

                // Called before the result is handed to markQrDone on the next line.
                detector.applyWatermark(null);
                ((IdScanDetector) callback).markQrDone(octusResult);

            }
        }
    }

    /**
     * Returns "" for a null calendar, otherwise the day, month and four-digit year as dd/MM/yyyy
     * with zero padding, using a new SimpleDateFormat on each call.
     */
    public String formatDate(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return dateFormat.format(calendar.getTime());
    }
}
