/*
 * Checks how IdScanDetector reads each supported document, by feeding it OCR text through
 * processText and barcode values through processBarcode. scan starts IDScannerActivity the way a
 * host app does, sets the licence, lets initScanScreen build the page list, then builds a detector
 * on those pages and installs it in the Activity. Results come back through the callback on the
 * main looper into delivered and deliveries, so each helper idles that looper before reading them.
 * IdScanDetector.frameBusy is static and shared by every detector, which is why scan resets it.
 * Multi-page and timeout cases start the Activity's scan timer and use advancePage or real
 * waiting.
 */
package com.zennetia.android.sdk.octus.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;
import com.google.android.gms.vision.Frame;
import com.zennetia.android.sdk.scanid.Licence.SDKLicence;
import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.callback.OctusResultCallback;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.settings.OctusConfig;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.stream.MemoryCacheImageOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IdScanDetectorTest {

    private IDScannerActivity activity;
    private OctusResult delivered;
    /**
     * Counts every delivery, so a test can tell a single result from a repeat.
     */
    private int deliveries;
    /**
     * An 856x540 bitmap, close to an ID card's proportions; frames with a square bitmap are
     * treated differently.
     */
    private final Bitmap card = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);

    /**
     * Starts the scanner as a host app does, puts it past the licence check (the state a valid,
     * non-transactional licence leaves) and builds the engine on the pages the Activity sets up.
     */
    private IdScanDetector scan(Document document, Country country, Utility.SubType subType, Utility.Side side) throws Exception {
        OctusConfig config = new OctusConfig.Builder().setDocumentType(document).setDocumentCountry(country)
                .setDocumentSubType(subType).setDocumentSide(side).setScanMode(Utility.ScanMode.AUTO)
                .setLanguage(Utility.Language.EN).setScanAlertType(Utility.Alert.NONE).build();
        Bundle extras = new Bundle();
        extras.putParcelable("OCTUS_SETTINGS", config);
        // Results are posted to the main looper, so delivered changes only after that looper is
        // idled.
        extras.putParcelable("OCTUS_CALLBACK", new ScanResultReceiver(new Handler(Looper.getMainLooper()), new OctusResultCallback() {
            @Override
            public void onScanSuccess(OctusResult result) {
                delivered = result;
                deliveries++;
            }

            @Override
            public void onScanFailure(String errorCode) {
            }
        }));
        extras.putString("OCTUS_CLASS_REFERENCE", "com.example.host.MainActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IDScannerActivity.class).putExtras(extras);
        // setup runs the Activity through create, start and resume, unlike the preview test, which
        // only creates it.
        activity = Robolectric.buildActivity(IDScannerActivity.class, intent).setup().get();
        field("sdkLicence").set(activity, new SDKLicence("OCTUS", "APP", "com.example.host", "2999-12-31", 0, "", "", ""));
        // Builds the scan pages, which are read straight after this.
        call("initScanScreen", Bundle.class, null);
        @SuppressWarnings("unchecked")
        List<ScanPage> pages = (List<ScanPage>) field("idSpecifications").get(activity);
        IdScanDetector detector = new IdScanDetector(activity, pages, document, subType, country, false,
                Utility.Status.NO.toString(), side, Utility.Orientation.ALL_ANGLES, Utility.ScanMode.AUTO);
        // The detector is set on the Activity so the Activity's page flips and timers act on it.
        field("idDetector").set(activity, detector);
        // frameBusy is static, so a flag left set by an earlier test would otherwise make this
        // detector skip frames.
        IdScanDetector.frameBusy = false;
        return detector;
    }

    private static Field field(String name) throws Exception {
        Field field = IDScannerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void call(String method, Class<?> parameter, Object argument) throws Exception {
        // A null parameter type means a method with no arguments.
        Method declared = parameter == null ? IDScannerActivity.class.getDeclaredMethod(method)
                : IDScannerActivity.class.getDeclaredMethod(method, parameter);
        declared.setAccessible(true);
        if (parameter == null) {
            declared.invoke(activity);
        } else {
            declared.invoke(activity, argument);
        }
        // Idles afterwards so anything the method posted has run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each text is read as two frames in a row, as the parsers confirm a reading over two. */
    private OctusResult read(IdScanDetector detector, String... texts) {
        for (String text : texts) {
            detector.processText(text, card);
            detector.processText(text, card);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the field, which still holds any earlier result; callers that expect nothing, or
        // that start a second scan, reset delivered first.
        return delivered;
    }

    private OctusResult readLicence(Utility.Side side, String text) throws Exception {
        delivered = null;
        // The text is passed twice, so the detector sees it in four frames in a row.
        return read(scan(Document.DRV, Country.IN, Utility.SubType.OCR, side), text, text);
    }

    private OctusResult readCode(Document document, Country country, Utility.SubType subType, String... values) throws Exception {
        // Barcode scans use the back side, with each value handed over as one read.
        IdScanDetector detector = scan(document, country, subType, Utility.Side.BACK);
        for (String value : values) {
            detector.processBarcode(value);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    /**
     * A number matched only by the loose form, with no O to correct, is never confirmed; frames
     * without an image are read but do not end the scan.
     */
    @Test
    public void panCard() throws Exception {
        IdScanDetector detector = scan(Document.PAN, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT);
        // Delivers nothing: this number fits only the loose form, and with no O to correct it is
        // never confirmed.
        assertNull(read(detector, "INCOME TAX DEPARTMENT\nRAHUL KUMAR SHARMA\nSURESH KUMAR SHARMA\n15/08/1990\nBQXPRT417L"));
        String text = "INCOME TAX DEPARTMENT\nGOVT. OF INDIA\nRAHUL KUMAR SHARMA\nSURESH KUMAR SHARMA\n"
                + "15/08/1990\nPermanent Account Number\nABCPS1234K\nSignature";
        // Frames with no image are read but cannot end the scan, so nothing is delivered yet.
        detector.processText(text, null);
        detector.processText(text, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(delivered);
        OctusResult result = read(detector, text);
        assertEquals("ABCPS1234K", result.getDocumentNumber1());
        assertEquals("RAHUL KUMAR SHARMA", result.getName1());
        assertEquals("15/08/1990", result.getDateOfBirth());
        // The accepted frame is saved as the first page image under the files directory.
        assertTrue(new File(activity.getFilesDir(), "octus/page1.jpg").exists());

        // A PAN card needs no subtype: a config without one gets its result too.
        delivered = null;
        // A config with a null subtype still gets a PAN result, and the result carries no subtype.
        result = read(scan(Document.PAN, Country.IN, null, Utility.Side.FRONT), "INCOME TAX DEPARTMENT\nGOVT. OF INDIA\n"
                + "RAHUL KUMAR SHARMA\nSURESH KUMAR SHARMA\n15/08/1990\nPermanent Account Number\nABCPS1234K\nSignature");
        assertEquals("ABCPS1234K", result.getDocumentNumber1());
        assertNull(result.getDocumentSubType());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aadhaarFrontIsReadAndItsNumberMaskedOnTheImage() throws Exception {
        IdScanDetector detector = scan(Document.ADR, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT);
        OctusResult result = read(detector, "Government of India\nPriya Sharma\nDOB: 12/04/1992\nFEMALE\n2345 6789 0123\n");
        assertEquals("2345 6789 0123", result.getDocumentNumber1());
        assertEquals("Priya Sharma", result.getName1());
        assertEquals("FEMALE", result.getGender());

        Bitmap white = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // The mask is drawn on a new bitmap: the pixel at (300, 430) turns black in the result
        // while the same pixel in the input stays white, and (560, 430) lies outside the band.
        Bitmap masked = detector.maskAadhaarNumber(white);
        assertEquals(Color.BLACK, masked.getPixel(300, 430));
        assertEquals(Color.WHITE, masked.getPixel(560, 430));
        assertEquals(Color.WHITE, white.getPixel(300, 430));
    }

    /** The first field says which hashes precede the signature: 1 e-mail, 2 mobile, 3 both (mobile last). */
    @Test
    public void aadhaarSecureQr() throws Exception {
        // Two hashes with different bytes, 0 to 31 and 0xa0 upward, so it is clear which one lands
        // in which field.
        byte[] email = new byte[32];
        byte[] mobile = new byte[32];
        for (int i = 0; i < 32; i++) {
            email[i] = (byte) i;
            mobile[i] = (byte) (0xa0 + i);
        }
        // With indicator 2 only the mobile hash follows the photo; the missing e-mail hash comes
        // back as 64 zeros.
        OctusResult result = readCode(Document.ADR, Country.IN, Utility.SubType.QR_CODE, secureQr("2", mobile));
        assertEquals("YES", result.getSignatureValidation());
        // The visible digits of the masked number match the first four characters of the second
        // field.
        assertEquals("XXXX XXXX 1234", result.getDocumentNumber1());
        assertEquals("Priya Sharma", result.getName1());
        assertEquals("560038", result.getPostCode());
        // The decoded photo is written to a file in the octus directory.
        assertTrue(new File(result.getFace()).getParent().endsWith("/octus"));
        assertEquals(hex(mobile), result.getMobileHash());
        assertEquals(hex(new byte[32]), result.getEmailHash());

        result = readCode(Document.ADR, Country.IN, Utility.SubType.QR_CODE, secureQr("1", email));
        assertEquals(hex(email), result.getEmailHash());
        assertEquals(hex(new byte[32]), result.getMobileHash());

        // With indicator 3 both hashes follow, e-mail first, and the signature still covers them.
        result = readCode(Document.ADR, Country.IN, Utility.SubType.QR_CODE, secureQr("3", email, mobile));
        assertEquals("YES", result.getSignatureValidation());
        assertEquals(hex(email), result.getEmailHash());
        assertEquals(hex(mobile), result.getMobileHash());
    }

    private static String hex(byte[] hash) {
        // BigInteger(1, ...) reads the bytes as unsigned and %064x pads to 64 hex digits, so 32
        // zero bytes print as 64 zeros.
        return String.format("%064x", new BigInteger(1, hash));
    }

    /**
     * A Secure QR: 16 fields ending in 255 (the first says which hashes follow), a JPEG 2000
     * photo, the hashes, and the RSA signature of all that, gzipped and written as one decimal
     * number.
     */
    private static String secureQr(String hashesPresent, byte[]... hashes) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String[] fields = {hashesPresent, "123420190101120000000", "Priya Sharma", "12-04-1992", "F", "D/O Ramesh Sharma", "Bengaluru Urban",
                "Near Park", "12", "Indiranagar", "560038", "Indiranagar", "Karnataka", "HAL Road", "Bengaluru North", "Bengaluru"};
        for (String field : fields) {
            // ISO-8859-1 writes one byte per character, and each field is followed by the 255
            // delimiter.
            data.write(field.getBytes(StandardCharsets.ISO_8859_1));
            data.write(255);
        }
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream photoStream = new MemoryCacheImageOutputStream(photo);
        J2KImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
        writer.setOutput(photoStream);
        // A 16x20 black image encoded as JPEG 2000 serves as the photo.
        writer.write(new BufferedImage(16, 20, BufferedImage.TYPE_INT_RGB));
        photoStream.close();
        data.write(photo.toByteArray());
        for (byte[] hash : hashes) {
            data.write(hash);
        }
        Signature signer = Signature.getInstance("SHA256withRSA");
        // The RSA private key is loaded from the test resources in PKCS#8 form.
        byte[] key = Files.readAllBytes(Paths.get(IdScanDetectorTest.class.getResource("/qr_signer_key.pk8").toURI()));
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        // The signature covers the fields, the photo and the hashes; it is appended after all of
        // them.
        signer.update(data.toByteArray());
        data.write(signer.sign());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer before the bytes are taken.
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(data.toByteArray());
        }
        // The sign argument 1 keeps the number positive even when the first compressed byte has
        // its top bit set.
        return new BigInteger(1, zipped.toByteArray()).toString();
    }

    /** A printed-letter XML QR: its number passes the Verhoeff check and is shown in groups. */
    @Test
    public void aadhaarXmlQr() throws Exception {
        OctusResult result = readCode(Document.ADR, Country.IN, Utility.SubType.QR_CODE,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PrintLetterBarcodeData uid=\"234567890124\" name=\"Priya Sharma\" "
                        + "gender=\"F\" yob=\"1992\" co=\"D/O Ramesh Sharma\" dist=\"Bengaluru Urban\" state=\"Karnataka\" pc=\"560038\"></PrintLetterBarcodeData>");
        // The 12-digit uid passes the Verhoeff check, and the number comes back in groups of four.
        assertEquals("Success", result.getAadhaarNumberValidation());
        assertEquals("2345 6789 0124", result.getDocumentNumber1());
        // The XML gives only a year of birth, and that is what the result carries.
        assertEquals("1992", result.getDateOfBirth());
    }

    @Test
    public void voterIdByOcrAndByBarcode() throws Exception {
        String text = "ELECTION COMMISSION OF INDIA\nIDENTITY CARD\nABC1234567\nElector's Name : RAVI KUMAR\n"
                + "Father's Name : MOHAN KUMAR\nSex : Male\nDate of Birth : 01/01/1985";
        // Two texts, each read twice, so four frames reach the detector.
        OctusResult result = read(scan(Document.VID, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT), text, text);
        assertEquals("ABC1234567", result.getDocumentNumber1());
        assertEquals("RAVI KUMAR", result.getName1());
        assertEquals("MOHAN KUMAR", result.getName2());

        // Two barcode reads make up the Nigerian card: first its number, then the name, the date
        // with a trailing F for gender, and the address.
        result = readCode(Document.VID, Country.NG, Utility.SubType.PDF417, "90F5B1234567890123",
                "ADAEZE OKAFOR\n01/01/1990F\n12 BROAD STREET LAGOS");
        assertEquals("90F5B1234567890123", result.getDocumentNumber1());
        assertEquals("FEMALE", result.getGender());
        assertEquals("12 BROAD STREET LAGOS", result.getAddress1());
    }

    /** An "Age as on" card: the birth year is the date's year less the age, whatever the date's separator. */
    @Test
    public void voterIdAgeAsOnADate() throws Exception {
        String text = "ELECTION COMMISSION OF INDIA\nIDENTITY CARD\nABC1234567\nElector's Name : RAVI KUMAR\n"
                + "Father's Name : MOHAN KUMAR\nSex : Male\nAge as on 1/1/2020\n";
        IdScanDetector detector = scan(Document.VID, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT);
        // A first frame with "Years" but no age in front of it is seen before the complete ones.
        detector.processText(text + "Years", card);
        // The birth year is the year of the date less the age of 30.
        OctusResult result = read(detector, text + "30 Years", text + "30 Years");
        assertEquals("1990", result.getDateOfBirth());
        assertEquals("RAVI KUMAR", result.getName1());
    }

    @Test
    public void vietnameseNationalId() throws Exception {
        IdScanDetector detector = scan(Document.NID, Country.VN, Utility.SubType.OCR, Utility.Side.FRONT);
        OctusResult result = read(detector, "CĂN CƯỚC CÔNG DÂN\n001092012345\nHọ và tên:\nNGUYEN VAN AN\nNgày sinh: 01/02/1992\n"
                + "Gidi tinh: Nam\nQue quan: Ha Noi\nNoi thuong tru: 12 Hang Bai, Ha Noi\nCo gia tri den: 01/02/2032");
        assertEquals("001092012345", result.getDocumentNumber1());
        // The first word of the name line becomes name1.
        assertEquals("NGUYEN", result.getName1());
        assertEquals("01/02/2032", result.getExpiryDate());

        // A line may end at the home-town or residence label; names keep their accents.
        delivered = null;
        detector = scan(Document.NID, Country.VN, Utility.SubType.OCR, Utility.Side.FRONT);
        // A frame holding only the accented labels comes first; each label ends a line.
        detector.processText("Quê quán\nNơi thường trú", card);
        result = read(detector, "CĂN CƯỚC CÔNG DÂN\n001092012345\nHọ và tên:\nNGUYỄN VĂN AN\nNgày sinh: 01/02/1992\n"
                + "Gidi tinh: Nam\nQuê quán: Hà Nội\nNơi thường trú: 12 Hàng Bài, Hà Nội\nCó giá trị đến: 01/02/2032");
        assertEquals("NGUYỄN", result.getName1());
        // The rest of the name goes to name2, with its accents kept.
        assertEquals("VĂN AN", result.getName2());
    }

    /**
     * The passport's MRZ ends the first page; the Activity flips to the back page, whose text
     * then ends the scan.
     */
    @Test
    public void passportMrzPageThenBackPage() throws Exception {
        IdScanDetector detector = scan(Document.PPT, Country.IN, Utility.SubType.MRZ, Utility.Side.FRONT_BACK);
        // The scan timer is started so the Activity can flip to the back page when the MRZ page
        // ends.
        call("startScanTimer", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // A two-line MRZ; reading it closes the front page and sets frameBusy.
        detector.processText("P<INDSHARMA<<RAHUL<KUMAR<<<<<<<<<<<<<<<<<<<<\nJ8369854<4IND9001011M3012316<<<<<<<<<<<<<<00", card);
        // Checked before idling: an earlier test's three-second page timer may clear the flag later.
        assertTrue(IdScanDetector.frameBusy);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the Activity shows the back page and nothing has been delivered yet.
        assertTrue((Boolean) field("mShowingBack").get(activity));
        assertNull(delivered);

        OctusResult result = read(detector, "RAMESH SHARMA\nSUNITA SHARMA\nPRIYA SHARMA\n12 MG ROAD\nINDIRANAGAR BENGALURU\nKARNATAKA 560038");
        assertEquals("J8369854", result.getDocumentNumber1());
        assertEquals("RAHUL KUMAR", result.getName1());
        assertEquals("RAMESH SHARMA", result.getParent1());
        assertEquals("PRIYA SHARMA", result.getSpouse());
        // The address lines of the back page are joined with single spaces.
        assertEquals("12 MG ROAD INDIRANAGAR BENGALURU KARNATAKA 560038", result.getAddress1());
    }

    @Test
    public void indianLicenceFrontsBacksAndQr() throws Exception {
        // Each readLicence call starts a new detector and clears delivered, so each result comes
        // from its own text.
        OctusResult result = readLicence(Utility.Side.FRONT, "KARNATAKA STATE\nDRIVING LICENCE\n12345/19-20\nRAVI KUMAR");
        assertEquals("DRV", result.getDocumentType());
        result = readLicence(Utility.Side.FRONT, "INDIAN UNION DRIVING LICENCE\nTN01 2010 0012345\nRAVI KUMAR\nMOHAN KUMAR\n"
                + "DATE OF BIRTH 15-08-1985\nISSUE 10-01-2010\nVALIDITY 14-08-2035");
        assertEquals("14-08-2035", result.getExpiryDate());
        result = readLicence(Utility.Side.FRONT, "DRIVING LICENCE\nMH12 20110012345\nRAVI KUMAR\nS/D/W MOHAN KUMAR\n15/08/1985\n"
                + "10/01/2011\nAddress 12 MG ROAD PUNE MAHARASHTRA 411001");
        assertEquals("MOHAN KUMAR", result.getName2());
        assertEquals("12 MG ROAD PUNE MAHARASHTRA 411001", result.getAddress1());
        result = readLicence(Utility.Side.FRONT, "UNION OF INDIA\nKA01 20150012345\nRAVI KUMAR\nMOHAN KUMAR\n15-08-1985\n10-01-2015\n14-08-2035");
        assertEquals("10-01-2015", result.getIssueDate());
        // The same card with the expiry written with slashes keeps its slashes.
        result = readLicence(Utility.Side.FRONT, "UNION OF INDIA\nKA01 20150012345\nRAVI KUMAR\nMOHAN KUMAR\n15-08-1985\n10-01-2015\n14/08/2035");
        assertEquals("14/08/2035", result.getExpiryDate());
        delivered = null;
        // In the first text the S/D/W line has no name; the second text, in mixed case, supplies
        // it, and name2 is taken as written.
        result = read(scan(Document.DRV, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT),
                "DRIVING LICENCE\nMH12 20110012345\nRAVI KUMAR\nS/D/W\n15/08/1985\n10/01/2011\nAddress 12 MG ROAD PUNE MAHARASHTRA 411001",
                "DRIVING LICENCE\nMH12 20110012345\nRavi Kumar\nS/D/W Mohan Kumar\n15/08/1985\n10/01/2011\nAddress 12 MG ROAD PUNE MAHARASHTRA 411001");
        assertEquals("Mohan Kumar", result.getName2());
        // A front with no labels: the first of its two dates is the issue date.
        result = readLicence(Utility.Side.FRONT, "KA01 20150012345\nLMV\n10/01/2015\n09/01/2035");
        assertEquals("10/01/2015", result.getIssueDate());
        result = readLicence(Utility.Side.BACK, "Present Address: 12 MG ROAD INDIRANAGAR BENGALURU 560038\nLMV");
        assertEquals("12 MG ROAD INDIRANAGAR BENGALURU 560038", result.getAddress1());
        result = readLicence(Utility.Side.BACK, "Address 12 MG ROAD INDIRANAGAR BENGALURU 560038\nMCWG");
        assertEquals("MCWG", result.getLicenceType());

        result = readCode(Document.DRV, Country.IN, Utility.SubType.QR_CODE,
                "DLNO:KA0120150012345,Name:RAVI KUMAR,DOB:15-08-1985,COV1:LMV,COV2:MCWG,Validity:14-08-2035,10-01-2015");
        assertEquals("KA0120150012345", result.getDocumentNumber1());
        // COV1 and COV2 are joined with a comma and a space.
        assertEquals("LMV, MCWG", result.getLicenceType());
        result = readCode(Document.DRV, Country.IN, Utility.SubType.QR_CODE,
                "DLNO:KA0120150012345,Name:RAVI KUMAR,DOB:15-08-1985,10-01-2015,Validity:14-08-2035,COV1:LMV,COV2:TRANS");
        assertEquals("10-01-2015", result.getIssueDate());
    }

    /** A front ends only when the number repeats, and a back only on a card-shaped frame. */
    @Test
    public void indianLicenceNumberMustRepeatOnACardShapedFrame() throws Exception {
        for (String text : new String[]{"UNION OF INDIA\nKA01 20150012345\nRAVI KUMAR\nMOHAN KUMAR\n15-08-1985\n10-01-2015\n14-08-2035",
                "INDIAN UNION DRIVING LICENCE\nTN01 2010 0012345\nRAVI KUMAR\nMOHAN KUMAR\nDATE OF BIRTH 15-08-1985\nISSUE 10-01-2010\nVALIDITY 14-08-2035"}) {
            delivered = null;
            IdScanDetector detector = scan(Document.DRV, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT);
            detector.processText(text, card);
            // The second frame's number ends in 12346 instead of 12345, so the two frames disagree
            // and the front is not accepted.
            detector.processText(text.replace("12345\n", "12346\n"), card);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(text, delivered);
        }
        IdScanDetector detector = scan(Document.DRV, Country.IN, Utility.SubType.OCR, Utility.Side.BACK);
        // A square frame is not card-shaped, so even four matching back-page frames deliver
        // nothing.
        Bitmap square = Bitmap.createBitmap(540, 540, Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 4; frame++) {
            detector.processText("Present Address: 12 MG ROAD INDIRANAGAR BENGALURU 560038\nLMV", square);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(delivered);
    }

    /** The NSW back page has no parser: it ends at its timeout, keeping what the front gave. */
    @Test
    public void newSouthWalesAndUkLicences() throws Exception {
        IdScanDetector detector = scan(Document.DRV, Country.AU, Utility.SubType.OCR, Utility.Side.FRONT_BACK);
        // The timer is needed because the back page ends only at its timeout.
        call("startScanTimer", null, null);
        detector.processText("NEW SOUTH WALES\nDRIVER LICENCE\nJOHN CITIZEN\n12 GEORGE STREET\nSYDNEY NSW 2000\n"
                + "Licence No 1 234 567 890\nCard Number 12345678\nDate of Birth 01 JAN 1980\nExpiry Date 01 JAN 2030", card);
        // Back-page text that no parser reads.
        detector.processText("LICENCE CLASS C\nCONDITIONS A\nORGAN DONOR NO", card);
        // Moves on from the front page; the result is then delivered through the timer.
        detector.advancePage();
        OctusResult result = awaitDelivery();
        assertEquals("1 234 567 890", result.getDocumentNumber1());
        // The last word of the name line becomes name2 and the first becomes name1.
        assertEquals("CITIZEN", result.getName2());
        assertEquals("01 JAN 2030", result.getExpiryDate());
        assertEquals("JOHN", result.getName1());
        assertEquals("12 GEORGE STREET", result.getAddress1());
        assertEquals("SYDNEY NSW 2000", result.getAddress2());

        delivered = null;
        // On the UK card, field 1 holds the surname, field 2 the given name and field 5 the
        // number.
        result = read(scan(Document.DRV, Country.GB, Utility.SubType.OCR, Utility.Side.FRONT),
                "DRIVING LICENCE\n1. SMITH\n2. JOHN\n3. 01.02.1980 UNITED KINGDOM\n4b. 01.02.2030\n5. SMITH801020J99AB");
        assertEquals("SMITH801020J99AB", result.getDocumentNumber1());
        assertEquals("JOHN", result.getName1());
        assertEquals("SMITH", result.getName2());
    }

    @Test
    public void aamvaLicenceBarcode() throws Exception {
        OctusResult result = readCode(Document.DRV, Country.NG, Utility.SubType.PDF417,
                "@\n\u001e\rANSI 636014080002DL00410278ZC03190024DLDAQD1234567\nDCSPUBLIC\nDACJOHN\nDBB01151990\nDBA01152030\n"
                        + "DBC1\nDAG123 MAIN ST\nDAISACRAMENTO\nDAJCA\nDAK958230000\n");
        assertEquals("D1234567", result.getDocumentNumber1());
        assertEquals("JOHN", result.getName1());
        assertEquals("15/01/1990", result.getDateOfBirth());
        // With only DAA, the last word is the surname and the rest become the given names.
        result = readCode(Document.DRV, Country.NG, Utility.SubType.PDF417,
                "@\n\u001e\rANSI 636014080002DL00410278ZC03190024DLDAQD1234567\nDAAJOHN PAUL GEORGE SMITH\nDBB01151990\n");
        assertEquals("JOHN PAUL GEORGE", result.getName1());
        assertEquals("SMITH", result.getName2());
    }

    @Test
    public void code39Barcode() throws Exception {
        // Document NONE with a Code 39 subtype takes the barcode value as the number.
        assertEquals("A1234567", readCode(Document.NONE, Country.IN, Utility.SubType.CODE_39, "A1234567").getDocumentNumber1());
    }

    @Test
    public void formSixteenInOneFrame() throws Exception {
        IdScanDetector detector = scan(Document.FRM16, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT);
        // One frame, with no image, is enough to deliver a Form 16.
        detector.processText("FORM NO. 16\nName and address of the Employer\nACME SOFTWARE PVT LTD, PUNE 411001, hr@acme.com\n"
                + "Name and address of the Employee\nRAVI KUMAR, 12 MG ROAD, BENGALURU 560038\nPAN of the Employee ABCPK1234D\n"
                + "Assessment Year 2023-24\nAmount paid/credited 850000.00", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACME SOFTWARE PVT LTD, PUNE 411001, hr@acme.com", delivered.getName1());
        assertEquals("RAVI KUMAR, 12 MG ROAD, BENGALURU 560038", delivered.getName2());
        assertEquals("ABCPK1234D", delivered.getDocumentNumber1());
        // The amount paid is returned in the expiry-date field.
        assertEquals("850000.00", delivered.getExpiryDate());
    }

    /** An e-mail ending before the employer's label is not the end of the employer's block. */
    @Test
    public void formSixteenWithAnEmailBeforeTheEmployerLabel() throws Exception {
        IdScanDetector detector = scan(Document.FRM16, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT);
        // processText is not followed by idling here; the parsed result is read straight from the
        // detector.
        detector.processText("FORM NO. 16 from mail@traces.com\nName and address of the Employer\nACME SOFTWARE PVT LTD, PUNE 411001", null);
        // The employer's block comes out empty, because the first line ends with an e-mail address
        // before the employer's label.
        assertEquals("", detector.result.getName1());
    }

    /** Each page's frame is the capture; the Aadhaar image has its number band blacked out. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageCaptureSavesEachPage() throws Exception {
        Bitmap white = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        for (Document document : new Document[]{Document.IMG_ANY, Document.IMG_ADR}) {
            delivered = null;
            // FRONT_BACK gives two pages, each closed by one frame of a white image with no text.
            IdScanDetector detector = scan(document, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT_BACK);
            call("startScanTimer", null, null);
            // Masking is switched on after the detector is built, for both documents; the band is
            // blacked out only for IMG_ADR.
            detector.maskRequired = Utility.Status.YES.toString();
            detector.processText("", white);
            shadowOf(Looper.getMainLooper()).idle();
            detector.processText("", white);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(document.toString(), delivered.getDocumentType());
            byte[] page1 = Files.readAllBytes(new File(activity.getFilesDir(), "octus/page1.jpg").toPath());
            // The pixel is read back from the saved JPEG; a threshold of red below 40 allows for
            // compression error around black.
            int band = BitmapFactory.decodeByteArray(page1, 0, page1.length).getPixel(300, 430);
            assertEquals(document == Document.IMG_ADR, Color.red(band) < 40);
            assertTrue(new File(activity.getFilesDir(), "octus/page2.jpg").exists());
        }
    }

    @Test
    public void chequeCodeLine() throws Exception {
        OctusResult result = read(scan(Document.CQL, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT), "c000123c 400002005a 000456c 31");
        // The fields of the code line are split at the letters c and a.
        assertEquals("000123", result.getDocumentNumber1());
        assertEquals("400002005", result.getDocumentNumber2());
        assertEquals("000456", result.getSpecialCode1());
    }

    @Test
    public void gstinIsTakenOnlyWithAValidCheckCharacter() throws Exception {
        IdScanDetector detector = scan(Document.GST, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT);
        // A GSTIN with the wrong check character is not taken; the same number ending in V is.
        detector.processText("GSTIN: 27AAPFU0939F1ZX", card);
        assertEquals("", detector.result.getDocumentNumber1());
        OctusResult result = read(detector, "GSTIN: 27AAPFU0939F1ZV");
        assertEquals("27AAPFU0939F1ZV", result.getDocumentNumber1());
    }

    /**
     * A camera frame whose text no parser reads leaves the page open; the Activity's timeout then
     * ends the scan with nothing read, once even if its timer fires again.
     */
    @Test
    public void unreadableFrameLeavesThePageOpenUntilTheTimeout() throws Exception {
        IdScanDetector detector = scan(Document.DRV, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT);
        // A blank frame passed straight to receiveFrame.
        detector.receiveFrame(new Frame.Builder().setBitmap(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)).build());
        detector.processText("HELLO WORLD", card);
        // Text that no parser reads leaves frameBusy clear and the page open.
        assertFalse(IdScanDetector.frameBusy);
        assertEquals("", detector.result.getDocumentNumber1());

        // The first page timeout marks the frame busy; the second ends the scan with nothing read.
        detector.advancePage();
        assertTrue(IdScanDetector.frameBusy);
        detector.advancePage();
        assertEquals("", awaitDelivery().getDocumentNumber1());
        // Waiting 1.5 s and idling shows that a later firing of the timer does not deliver a
        // second result.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, deliveries);
    }

    /** Waits for the Activity's timeout timer, which delivers what was read a second later. */
    private OctusResult awaitDelivery() throws InterruptedException {
        // Waits up to 50 steps of 100 ms, sleeping in real time and idling the main looper after
        // each pause so anything posted is delivered.
        for (int i = 0; i < 50 && deliveries == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered;
    }
}
