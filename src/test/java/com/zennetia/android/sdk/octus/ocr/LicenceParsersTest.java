/*
 * Tests the licence parsers by feeding OCR text to them and reading back what they store in a
 * shared OctusResult. Each test builds a parser around the one IdScanDetector and passes the
 * detector twice to the constructor. The parser gets a blank bitmap and an all-empty
 * TempDataPoint, so only the text decides the outcome. JUnit makes a new instance for each test,
 * so each test starts with fresh fields.
 */
package com.zennetia.android.sdk.octus.ocr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.zennetia.android.sdk.facesdk.licence.CameraStandIns;

import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.response.OctusResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LicenceParsersTest {

    private final IDScannerActivity activity = Robolectric.buildActivity(IDScannerActivity.class).get();
    /**
     * The detector is built with a Robolectric activity that is created but never started, and
     * with empty or null collaborators.
     */
    private final IdScanDetector detector = new IdScanDetector(activity, new ArrayList<>(), null, null, null, false, "", null, null, null);
    private final OctusResult result = new OctusResult();
    /**
     * All twenty-three fields start as empty strings, so nothing is read from earlier state.
     */
    private final TempDataPoint state = new TempDataPoint("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
    private final Bitmap card = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);

    @Test
    public void frontTakesTheThirdOfFourDatesAsExpiry() {
        // The text holds four dates: 01/01/1990, 01/02/2015, 31/01/2035 and 05/05/2020. The third,
        // 31/01/2035, must become the expiry even though a later date follows it.
        new LicenceParser(detector, result, detector).parseLicence(
                "DOB 01/01/1990 DOI 01/02/2015\nValid Till 31/01/2035 (NT) 05/05/2020 (TR)\nCOV LMV", card, state);
        assertEquals("31/01/2035", result.getExpiryDate());
    }

    @Test
    public void backAddsMotorcycleTypeOnce() {
        LicenceParser parser = new LicenceParser(detector, result, detector);
        String text = "COV M/CY\nPresent Address\n12 MG ROAD BANGALORE 560001";
        parser.parseLicence(text, card, state);
        // The second parse of the same back-side text must not append the motorcycle class again,
        // so "M/CY WG" appears once rather than twice.
        parser.parseLicence(text, card, state);
        assertEquals("M/CY WG", result.getLicenceType());
    }

    @Test
    public void drivingLicenceReverseAddsMotorcycleTypeOnce() {
        // No face is found under Robolectric, so parseFrame takes the reverse-side branch.
        DrivingLicenceParser parser = new DrivingLicenceParser(detector, activity, result, detector);
        // The OCR text reads "MICY" rather than "M/CY", and it is still expected to yield the
        // motorcycle licence type.
        String text = "COV MICY\nDOI 01/02/2015\nValid Till 31/01/2035";
        parser.parseFrame(text, card, state);
        parser.parseFrame(text, card, state);
        assertEquals("M/CY WG", result.getLicenceType());
    }

    @Test
    public void barcodeDatesReadYearFirstOrDayFirst() {
        DateFieldParser dates = new DateFieldParser("");
        AamvaLicenceParser parser = new AamvaLicenceParser(detector, result, detector);
        // "19901225" is year-first and "25121990" is day-first, and both must come back as
        // 25/12/1990.
        assertEquals("25/12/1990", parser.formatDate(dates.parseDate("19901225")));
        assertEquals("25/12/1990", parser.formatDate(dates.parseDate("25121990")));
    }

    /** The photo side, with a face in each frame: two full frames, then one cut short. */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms.vision.face", shadows = CameraStandIns.Faces.class)
    public void karnatakaPhotoSide() {
        KarnatakaLicenceParser parser = new KarnatakaLicenceParser(detector, activity, result, detector);
        String text = "KARNATAKA STATE\nDRIVING LICENCE\n12345/19-20\nRAVI KUMAR\nS/O DODDA RAMAIAH\nDATE OF BIRTH 15/08/1985\n"
                + "DATE OF ISSUE 10/01/2015\nVALID TILL 14/08/2035\n#12 1ST MAIN JAYANAGAR\nBANGALORE 560041";
        for (String frame : new String[]{text, text, "KARNATAKA STATE\n12345/19-20\nRAVI KUMAR"}) {
            // A fresh Face is queued before every frame, so each parseFrame call finds a face and
            // stays on the photo side.
            CameraStandIns.Faces.next = new Face(1, new PointF(100, 100), 100, 120, 0, 0, 0, new Landmark[0], new Contour[0], 1, 1, 0, 1);
            parser.parseFrame(frame, card, state);
        }
        // The "S/O" prefix is expected to be dropped from the parent's name. Because these checks
        // run after the short third frame, they also require that frame not to clear what the two
        // full frames set.
        assertEquals("DODDA RAMAIAH", result.getName2());
        assertEquals("15/08/1985", result.getDateOfBirth());
    }
}
