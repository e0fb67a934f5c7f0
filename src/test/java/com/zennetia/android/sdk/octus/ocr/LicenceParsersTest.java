package com.zennetia.android.sdk.octus.ocr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.response.OctusResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LicenceParsersTest {

    private final IDScannerActivity activity = Robolectric.buildActivity(IDScannerActivity.class).get();
    private final IdScanDetector detector = new IdScanDetector(activity, new ArrayList<>(), null, null, null, false, "", null, null, null);
    private final OctusResult result = new OctusResult();
    private final TempDataPoint state = new TempDataPoint("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
    private final Bitmap card = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);

    @Test
    public void frontTakesTheThirdOfFourDatesAsExpiry() {
        new LicenceParser(detector, result, detector).parseLicence(
                "DOB 01/01/1990 DOI 01/02/2015\nValid Till 31/01/2035 (NT) 05/05/2020 (TR)\nCOV LMV", card, state);
        assertEquals("31/01/2035", result.getExpiryDate());
    }

    @Test
    public void backAddsMotorcycleTypeOnce() {
        LicenceParser parser = new LicenceParser(detector, result, detector);
        String text = "COV M/CY\nPresent Address\n12 MG ROAD BANGALORE 560001";
        parser.parseLicence(text, card, state);
        parser.parseLicence(text, card, state);
        assertEquals("M/CY WG", result.getLicenceType());
    }

    @Test
    public void drivingLicenceReverseAddsMotorcycleTypeOnce() {
        // No face is found under Robolectric, so parseFrame takes the reverse-side branch.
        DrivingLicenceParser parser = new DrivingLicenceParser(detector, activity, result, detector);
        String text = "COV MICY\nDOI 01/02/2015\nValid Till 31/01/2035";
        parser.parseFrame(text, card, state);
        parser.parseFrame(text, card, state);
        assertEquals("M/CY WG", result.getLicenceType());
    }
}
