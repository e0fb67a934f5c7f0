/*
 * Turns the text of a scanned Aadhaar QR code into fields of the shared OctusResult. A payload of
 * only digits is read as a big decimal integer whose bytes are a gzip stream. The unpacked bytes
 * hold text fields split by 0xFF bytes, then a photo, optional 32-byte hash blocks and a trailing
 * 256-byte signature. The signature is checked against a certificate from the app's raw resources
 * before parseSecureFields maps the text fields. Any other payload goes to parseXmlData, which
 * reads attributes off an XML root tag. Each path reports success through markQrDone and may set
 * error code 812.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;
import android.util.Base64;

import com.zennetia.android.sdk.scanid.R;
import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;
import com.gemalto.jp2.JP2Decoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AadhaarQrDecoder {

    /**
     * Used only to open the certificate from the app's raw resources.
     */
    public IDScannerActivity activity;
    /**
     * Saves decoded face bitmaps to files and supplies the maskRequired flag used in parseXmlData.
     */
    public IdScanDetector callback;
    /**
     * Must be an IdScanDetector at run time, because both parse methods cast it to one to call
     * markQrDone.
     */
    public ResultCallback listener;
    /**
     * Written in place by every parse step, so the caller sees the filled fields in its own
     * object.
     */
    public OctusResult result;

    public AadhaarQrDecoder(IdScanDetector isd, OctusResult ocr, ResultCallback cb, IDScannerActivity activity) {

        callback = isd;
        listener = cb;
        this.result = ocr;
        this.activity = activity;
    }

    public void processQrData(String raw, TempDataPoint data) {
        // Picks the decoding path: "123" takes the numeric branch, while "<PrintLetterBarcodeData
        // .../>" fails the digit match and goes to parseXmlData.
        if (raw.matches("[0-9]+") && raw.length() > 2) {

            BigInteger bi = new BigInteger(raw, 10);
            // toByteArray gives minimal big-endian two's-complement bytes. A gzip stream starts
            // with 0x1f, whose top bit is clear, so no extra sign byte is put in front.
            byte[] compressed = bi.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
                GZIPInputStream gis = new GZIPInputStream(bais);

                byte[] buffer = new byte[1024];
                int read;

                // Unpacks 1024 bytes at a time until the stream reports end with -1.
                while ((read = gis.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                out.close();
                gis.close();
            } catch (IOException e) {
                // On a failed unpack the stack trace is printed and parsing goes on with whatever
                // reached out, possibly nothing. Empty data makes parseSecureFields fail its field
                // reads and set error code 812.
                e.printStackTrace();
            }
            byte[] res = out.toByteArray();
            try {
                String aadhaarDataString = new String(res, StandardCharsets.ISO_8859_1);
                byte[] photoData = new byte[]{};
                // Hash and signature buffers keep all-zero bytes when the version has no such
                // block.
                byte[] emailHashData = new byte[32];
                byte[] hashedMobileNumberData = new byte[32];
                byte[] signatureData = new byte[256];

                int fieldCount = 0;
                int start = 0;
                int version = 0;
                // fieldCount counts 0xFF delimiters seen, and start always points just past the
                // latest one.
                for (int i = 0; i < res.length; i++) {
                    if (res[i] == (byte) 255) {
                        String fieldDataString = new String(Arrays.copyOfRange(res, start, i), StandardCharsets.ISO_8859_1);
                        fieldCount++;
                        start = i + 1;
                        if (fieldCount == 1) {
                            // The first piece is the format version. A non-numeric piece throws
                            // here, which ends at the outer catch with result unchanged.
                            version = Integer.parseInt(fieldDataString);
                        } else if (fieldCount == 16) {
                            // Copies the last 256 bytes as the signature. With fewer than 256
                            // bytes, signatureStart is negative and the read throws into the outer
                            // catch.
                            int signatureStart = res.length - 256;
                            int j = -1;
                            while (signatureStart < res.length) {
                                j++;
                                signatureData[j] = res[signatureStart];
                                signatureStart++;
                            }

                            // Version 3 layout is photo, email hash, mobile hash, signature. For
                            // 1000 bytes: signature 744..999, mobile hash 712..743, email hash
                            // 680..711, photo start..679.
                            if (version == 3) {
                                int emailLength = 32;
                                int hashLength = 32;
                                byte[] aadhaarPhotoData = new byte[]{};

                                int endIndex = res.length - 1 - 256;
                                int k = -1;
                                // Walks backward from the byte before the signature and fills the
                                // array from its end, so byte order is kept. For 1000 bytes,
                                // res[743] lands in index 31 and res[712] in index 0.
                                while (endIndex > res.length - 1 - 256 - hashLength) {
                                    k++;
                                    hashedMobileNumberData[hashLength - 1 - k] = res[endIndex];
                                    endIndex--;
                                }
                                int l = -1;
                                int endIndex2 = res.length - 1 - 256 - hashLength;
                                while (endIndex2 > res.length - 1 - 256 - hashLength - emailLength) {
                                    l++;
                                    emailHashData[emailLength - 1 - l] = res[endIndex2];
                                    endIndex2--;
                                }
                                int startIndex = start;
                                int endIndex3 = res.length;

                                // The photo is copied only when its region is non-empty; otherwise
                                // it stays an empty array.
                                if (res.length - 256 - hashLength - emailLength > startIndex) {
                                    aadhaarPhotoData = Arrays.copyOfRange(res, startIndex, res.length - 256 - hashLength - emailLength);
                                }
                                photoData = aadhaarPhotoData;
                            } else {
                                int hashLength = 32;
                                byte[] aadhaarPhotoData = new byte[]{};
                                // Version 1 has one 32-byte email hash just before the signature.
                                // For 1000 bytes that is 712..743, with the photo at start..711.
                                if (version == 1) {
                                    int endIndex = res.length - 1 - 256;
                                    int k = -1;

                                    while (endIndex > res.length - 1 - 256 - hashLength) {
                                        k++;
                                        emailHashData[hashLength - 1 - k] = res[endIndex];
                                        endIndex--;
                                    }
                                    int startIndex = start;
                                    if (res.length - 256 - hashLength > start) {
                                        aadhaarPhotoData = Arrays.copyOfRange(res, startIndex, res.length - 256 - hashLength);
                                    }
                                    photoData = aadhaarPhotoData;
                                } else if (version == 2) {
                                    int endIndex2 = res.length - 1 - 256;
                                    int l = -1;

                                    while (endIndex2 > res.length - 1 - 256 - hashLength) {
                                        l++;
                                        hashedMobileNumberData[hashLength - 1 - l] = res[endIndex2];
                                        endIndex2--;
                                    }
                                    int startIndex2 = start;
                                    if (res.length - 256 - hashLength > startIndex2){
                                        aadhaarPhotoData = Arrays.copyOfRange(res, startIndex2, res.length - 256 - hashLength);
                                    }
                                    photoData = aadhaarPhotoData;
                                } else if (version == 0) {
                                    int l = -1;
                                    int endIndex3 = res.length - 1 - 256;

                                    while (endIndex3 > res.length - hashLength) {
                                        l++;
                                        emailHashData[l] = res[endIndex3];
                                        endIndex3--;
                                    }
                                    int startIndex3 = start;
                                    // Version 0 takes the photo as everything from start up to the
                                    // signature.
                                    if (res.length - 256 > start) {
                                        aadhaarPhotoData = Arrays.copyOfRange(res, startIndex3, res.length - 256);
                                    }
                                    photoData = aadhaarPhotoData;
                                }
                            }


                            // Stored as lowercase hex. A hash the version lacks becomes 64 '0'
                            // characters.
                            result.setMobileHash(toHex(hashedMobileNumberData));
                            result.setEmailHash(toHex(emailHashData));

                            // The photo is decoded as JPEG 2000. If decode returns null, the face
                            // is left unset.
                            if (photoData.length > 1) {

                                JP2Decoder jp = new JP2Decoder(photoData);
                                Bitmap b = jp.decode();
                                if (b != null) {
                                    String faceUri = callback.saveBitmapToFile(b);
                                    result.setFace(faceUri);
                                }
                            }

                            X509Certificate ekycCert = null;
                            // If the certificate cannot be loaded, ekycCert stays null and is
                            // passed on. Any exception in verifySignature is caught there and
                            // yields false.
                            try (InputStream rootStream = activity.getResources().openRawResource(R.raw.uidai_prod_cdup)) {
                                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                                ekycCert = (X509Certificate) certificateFactory.generateCertificate(rootStream);
                            } catch (CertificateException | IOException e) {
                                e.printStackTrace();
                            }

                            // The signed data is every byte before the signature: text fields,
                            // photo and hashes. For 1000 bytes that is bytes 0..743.
                            boolean validSignature = verifySignature(Arrays.copyOfRange(res, 0, res.length - 256), signatureData, ekycCert);

                            result.setSignatureValidation(validSignature ? Utility.Status.YES.toString() : Utility.Status.NO.toString());

                            // Leaves the scan. The later bytes were already handled as the binary
                            // tail.
                            break;
                        }
                    }
                }

                // Runs even when fewer than 16 delimiters were found. In that case signature,
                // hashes and face are never set.
                parseSecureFields(aadhaarDataString);
                return;
            } catch (Exception e) {
                // Numeric payloads that fail here are not retried as XML; result keeps whatever
                // was set before the exception.
                e.printStackTrace();
            }
        } else {
            parseXmlData(raw);
        }
    }

    // function to validate Aadhaar number with Verhoeff algorithm
    public boolean isValidAadhaarNumber(String aadhaarNumber) {
        // Define the regular expression pattern
        String regex = "\\d{12}";

        // matches() must cover the whole string, so the input must be exactly 12 digits.
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(aadhaarNumber);

        boolean isAadhaarNumberValid = false;

        // Empty or non-12-digit input returns false before the tables are used.
        if (!matcher.matches()) return isAadhaarNumberValid;

        // Convert Aadhaar number to array
        int[] aadhaarArray = new int[aadhaarNumber.length()];
        for (int i = 0; i < aadhaarNumber.length(); i++) {
            aadhaarArray[i] = Integer.parseInt(aadhaarNumber.substring(i, i + 1));
        }

        // Reverse the array
        int[] aadhaarArrayReverse = new int[aadhaarArray.length];
        for (int i = 0; i < aadhaarArray.length; i++) {
            aadhaarArrayReverse[i] = aadhaarArray[aadhaarArray.length - (i + 1)];
        }

        // Perform Verhoeff algorithm calculations
        int c = 0;
        for (int i = 0; i < aadhaarArrayReverse.length; i++) {
            // Each reversed digit goes through permutation row i mod 8 and is folded into c with
            // the multiplication table. The last digit of the number, at reversed index 0, uses
            // row 0.
            c = VerhoeffTables.multiplication[c][VerhoeffTables.permutation[i % 8][aadhaarArrayReverse[i]]];
        }

        // Check if the Aadhaar number is valid
        isAadhaarNumberValid = c == 0;
        return isAadhaarNumberValid;
    }


    /**
     * Reads without a namespace and turns a missing attribute into "", so callers can chain
     * isEmpty fallbacks.
     */
    public final String getAttribute(String attr, XmlPullParser parser) {
        String val = parser.getAttributeValue(null, attr);
        val = val == null ? "" : val;
        return val;
    }

    public String toHex(byte[] arr) {// convert byte array to hex string
        StringBuilder sb = new StringBuilder(arr.length * 2);
        // %02x on a Byte adds 256 to negative values, so {0x0A, (byte)0xFF} gives "0aff".
        for (byte b : arr) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public final void parseSecureFields(String data) {
        try {
            // Fewer than 16 pieces makes a later index throw, which sets error code 812 below.
            String val[] = data.split("\u00FF");
            String version = val[0];
            String referenceId = val[1];
            String name = val[2];
            String dob = val[3];
            String gender = val[4];
            String country = val[5];
            String district = val[6];
            String addr1 = val[7];
            String addr2 = val[8];
            String addr3Key = val[9];
            String addr4Key = val[10];
            String addr3Name = val[11];
            String state = val[12];
            String am = val[13];
            String loc = val[14];
            String vtcName = val[15];

            // Shows only the first four characters: a reference id starting "1234" becomes "XXXX
            // XXXX 1234". A non-empty id shorter than 4 throws here.
            String maskedReferenceId = referenceId.isEmpty() ? "" : "XXXX XXXX " + referenceId.substring(0, 4);
            addr2 = addr2.isEmpty() ? "" : addr2;

            // Joins pieces 8 and 13 into am: both present gives "piece8, piece13". Only one
            // present gives that one, and neither gives "".
            if (!am.isEmpty() && !addr2.isEmpty())
                am = addr2 + ", " + am;
            else if (am.isEmpty() || !addr2.isEmpty())
                am = addr2;

            addr1 = addr1.isEmpty() ? "" : addr1;

            // Same merge for pieces 7 and 9: both give "piece7, piece9", otherwise whichever is
            // non-empty.
            if (!addr3Key.isEmpty() && !addr1.isEmpty())
                addr3Key = addr1 + ", " + addr3Key;
            else if (addr3Key.isEmpty() || !addr1.isEmpty())
                addr3Key = addr1;

            // Prefixes piece 11 with the merged value above. An empty piece 11 takes the merged
            // value, and an empty merged value leaves piece 11 as it is.
            if (!addr3Name.isEmpty() && !addr3Key.isEmpty())
                addr3Name = addr3Key + ", " + addr3Name;
            else if (addr3Name.isEmpty())
                addr3Name = addr3Key;

            vtcName = vtcName.isEmpty() ? "" : vtcName;

            loc = loc.isEmpty() ? "" : loc;

            result.setDocumentType(Document.ADR.toString());

            result.setCode(Utility.SubType.QR_CODE.toString());
            result.setCode1("EncryptedQR");
            result.setDocumentNumber1(maskedReferenceId);

            result.setName1(name);
            result.setGender(gender);
            result.setDateOfBirth(dob);

            // The sixth piece is stored as Name2.
            result.setName2(country);

            result.setAddress1(am.trim());
            result.setAddress2(addr3Name.trim());
            result.setAddress3(vtcName.trim());
            result.setAddress4(loc.trim());

            result.setCity(district);

            result.setState(state);
            result.setIssuingCountry(Country.IN.toString());

            // Piece 10 becomes the post code.
            result.setPostCode(addr4Key);

            // Completion is reported only for a 21-character reference id with a name. Otherwise
            // result stays filled but no done call and no error code are made.
            if (referenceId.length() == 21){
                if (!result.getName1().isEmpty()){
                    result.setErrorCode("");
                    ((IdScanDetector) listener).markQrDone(result);
                }
            }


        } catch (Exception e) {

            // Covers short field lists, short reference ids and a listener that is not an
            // IdScanDetector.
            result.setErrorCode("812");
        }
    }

    /**
     * Checks a SHA-256 RSA signature with the certificate's public key. Any exception, including a
     * null certificate, yields false. The local result hides the field of the same name.
     */
    public boolean verifySignature(byte[] data, byte[] signature, X509Certificate cert) {
        boolean result = false;
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(cert);
            sig.update(data);
            result = sig.verify(signature);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void parseXmlData(String raw) {
        XmlPullParserFactory factory = null;
        XmlPullParser parser = null;
        ByteArrayInputStream inputStream = null;
        try {
            try {
                // If the factory cannot be made it stays null, and newPullParser below throws into
                // the generic catch.
                factory = XmlPullParserFactory.newInstance();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            // Greedy match from the first '<' to the last '>' on a line. Each match replaces raw,
            // so the last match wins.
            Pattern pattern = Pattern.compile("((<)(.)*(>))");
            Matcher matcher = pattern.matcher(raw);
            String invalidSubString = "utf-8\\?\\\"";
            String validSubString = "UTF-8\"?";

            while (matcher.find()) {
                String xmlDoc = raw;
                xmlDoc = matcher.group();
                // The pattern matches the literal utf-8?" so encoding="utf-8?"> becomes
                // encoding="UTF-8"?>.
                raw = xmlDoc.replaceAll(invalidSubString, validSubString);
            }

            inputStream = new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8));
            parser = factory.newPullParser();
            // With namespaces off, getName returns the tag name exactly as written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();

            // Initialize variables to hold parsed XML data
            String uid = "", name = "", gender = "", yob = "", dob = "";
            String co = "", vtc = "", po = "", dist = "", state = "", pc = "";
            String house = "", street = "", landmark = "", loc = "";
            byte[] photoData = null;
            String facePath = "";

            // Loop through each event in the XML data
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();

                // Check if the tag is PrintLetterBarcodeData, QDA, QDB, QPDA, or QPDB
                if (eventType == XmlPullParser.START_TAG && ("PrintLetterBarcodeData".equals(parser.getName()) ||
                        "QDA".equals(parser.getName()) ||
                        "QDB".equals(parser.getName()) ||
                        "QPDA".equals(parser.getName()) ||
                        "QPDB".equals(parser.getName()))) {

                    tagName = parser.getName();
                    uid = getAttribute("uid", parser);
                    name = getAttribute("name", parser);
                    gender = getAttribute("gender", parser);
                    yob = getAttribute("yob", parser);

                    // Extract date of birth, use empty string if not available
                    dob = getAttribute("dob", parser);
                    dob = dob.isEmpty() ? getAttribute("dateOfBirth", parser) : dob;

                    // Extract care of information, use empty string if not available
                    co = getAttribute("co", parser);
                    co = co.isEmpty() ? getAttribute("gname", parser) : co;

                    // Extract village tehsil information, use empty string if not available
                    vtc = getAttribute("vtc", parser);
                    vtc = vtc.isEmpty() ? getAttribute("vtcName", parser) : vtc;

                    // Extract post office information, use empty string if not available
                    po = getAttribute("po", parser);
                    po = po.isEmpty() ? getAttribute("poName", parser) : po;

                    // Extract district information, use empty string if not available
                    dist = getAttribute("dist", parser);
                    dist = dist.isEmpty() ? getAttribute("districtName", parser) : dist;

                    // Extract state information, use empty string if not available
                    state = getAttribute("state", parser);
                    state = state.isEmpty() ? getAttribute("stateName", parser) : state;

                    // Extract pin code information, use empty string if not available
                    pc = getAttribute("pc", parser);
                    pc = pc.isEmpty() ? getAttribute("pincode", parser) : pc;

                    // Extract house, street, landmark, and location information
                    house = getAttribute("house", parser);
                    street = getAttribute("street", parser);
                    landmark = getAttribute("lm", parser);
                    loc = getAttribute("loc", parser);

                    facePath = "";
                    street = street.isEmpty() ? "" : street;

                    // Merges street and landmark: both give "street, lm", and either one alone is
                    // kept as is.
                    if (!landmark.isEmpty() && street.isEmpty())
                        landmark = landmark;
                    else if (!landmark.isEmpty() && !street.isEmpty())
                        landmark = street + ", " + landmark;
                    else if (landmark.isEmpty())
                        landmark = street;

                    // Prefixes loc with the merged landmark. Street "MG Road", lm "Near Park" and
                    // loc "Sector 5" give "MG Road, Near Park, Sector 5".
                    if (!loc.isEmpty() && landmark.isEmpty())
                        loc = loc;
                    else if (!loc.isEmpty() && !landmark.isEmpty())
                        loc = landmark + ", " + loc;
                    else if (loc.isEmpty())
                        loc = landmark;

                    loc = loc == null ? "" : loc;

                    // Extract name, UID, gender, and date of birth if they were not found in their respective tags
                    name = name.isEmpty() ? getAttribute("n", parser) : name;
                    uid = uid.isEmpty() ? getAttribute("u", parser) : uid;
                    gender = gender.isEmpty() ? getAttribute("g", parser) : gender;
                    dob = dob.isEmpty() ? getAttribute("d", parser) : dob;

                    // Fall back to the short attribute for the house if it was not found
                    house = house.isEmpty() ? getAttribute("a", parser) : house;

                    // Extract photo data from Base64-encoded string
                    String photoDataString = getAttribute("i", parser).trim();
                    // Flag 0 is default Base64. Malformed text throws outside the inner try,
                    // skipping all the result writes below.
                    photoData = Base64.decode(photoDataString, 0);

                    // Decode the photo and save it to a file
                    try {
                        // Any decode or save failure, such as an empty photo, leaves facePath as
                        // "".
                        JP2Decoder jp = new JP2Decoder(photoData);
                        Bitmap b = jp.decode();
                        facePath = callback.saveBitmapToFile(b);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Check if the Aadhaar number is valid using the Verhoeff algorithm
                    boolean isAadhaarValid = isValidAadhaarNumber(uid);
                    String aadhaarValidation = isAadhaarValid ? "Success" : "Fail";

                    result.setAadhaarNumberValidation(aadhaarValidation);

                    // "123456789012" becomes "XXXX XXXX 9012" when masking is on and "1234 5678
                    // 9012" when off. The unmasked branch throws for uids shorter than 12
                    // characters, which skips the writes below.
                    uid = callback.maskRequired.equals(Utility.Status.YES.toString()) && uid.length() > 8 ? "XXXX XXXX " + uid.substring(8) : uid.substring(0, 4) + " " + uid.substring(4, 8) + " " + uid.substring(8, 12);

                    result.setCode(Utility.SubType.QR_CODE.toString());
                    result.setDocumentType(Document.ADR.toString());
                    // Records the matched root tag name, for example "QPDA".
                    result.setCode1(parser.getName());
                    result.setDocumentNumber1(uid);

                    result.setName1(name);
                    result.setName2(co);
                    result.setGender(gender);
                    // Year of birth stands in when no full date was found.
                    result.setDateOfBirth(dob.isEmpty() ? yob : dob);

                    result.setAddress1(house);
                    result.setAddress2(loc);
                    result.setAddress3(vtc);
                    result.setAddress4(po);
                    result.setCity(dist);

                    result.setState(state);
                    result.setCountry(Country.IN.toString());
                    result.setPostCode(pc);

                    result.setFace(facePath);
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = "End tag " + parser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    tagName = "Text " + parser.getText();
                }
                // Get next event in the XML data
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reads the shared result rather than the local variables, so this also runs after any
        // exception above.
        boolean isValid = !result.getName1().isEmpty() && !result.getDateOfBirth().isEmpty() && !result.getGender().isEmpty() && !result.getDocumentNumber1().isEmpty();

        if (isValid){
            ((IdScanDetector) listener).markQrDone(result);

        }else
            result.setErrorCode("812");
    }
}
