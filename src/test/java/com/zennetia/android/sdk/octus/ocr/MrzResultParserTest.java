/*
 * Runs fixed two-line passport MRZ strings through MrzParser and MrzResultParser, then checks the
 * country and expiry fields written into a fresh OctusResult.
 */
package com.zennetia.android.sdk.octus.ocr;

import static org.junit.Assert.assertEquals;

import android.animation.ValueAnimator;

import com.innovatrics.mrz.MrzParser;
import com.zennetia.android.sdk.scanid.response.OctusResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MrzResultParserTest {

    private OctusResult parse(String mrz) {
        // The detector has a null activity. scanAnimator is set by hand so the detector has an
        // animator when the parser runs.
        IdScanDetector detector = new IdScanDetector(null, new ArrayList<>(), null, null, null, false, "", null, null, null);
        detector.scanAnimator = ValueAnimator.ofInt(0, 1);
        OctusResult result = new OctusResult();
        new MrzResultParser(detector, result, detector).parseMrzRecord(MrzParser.parse(mrz),
                new TempDataPoint("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""));
        return result;
    }

    @Test
    public void indonesiaStaysIdn() {
        OctusResult result = parse("P<IDNSANTOSO<<BUDI<<<<<<<<<<<<<<<<<<<<<<<<<<\n"
                + "A1234567<6IDN8504124M2804121<<<<<<<<<<<<<<02");
        // The issuing code IDN must come back unchanged as both the issuing country and the
        // country.
        assertEquals("IDN", result.getIssuingCountry());
        assertEquals("IDN", result.getCountry());
    }

    @Test
    public void expiryAfter2030StaysInThisCentury() {
        OctusResult result = parse("P<UTOERIKSSON<<ANNA<<<<<<<<<<<<<<<<<<<<<<<<<\n"
                + "L898902C36UTO7408122F3304156<<<<<<<<<<<<<<04");
        // The expiry field 330415 has a two-digit year, 33, which must be read as 2033 and not
        // 1933, giving 15-04-2033.
        assertEquals("15-04-2033", result.getExpiryDate());
    }
}
