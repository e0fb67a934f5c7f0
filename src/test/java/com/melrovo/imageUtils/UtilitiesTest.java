/*
 * Exercises the Utilities singleton: e-mail validation, the two click throttles, toast creation,
 * date reformatting and formatting epoch milliseconds as a date. Time-dependent cases advance
 * Robolectric's system clock or switch the JVM default time zone, instead of waiting or relying on
 * the machine's settings.
 */
package com.melrovo.imageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private static final Utilities U = Utilities.INSTANCE;

    @Test
    public void emailCheck() {
        assertTrue(U.isValidEmail("ana.lee@example.com"));
        assertFalse(U.isValidEmail("ana.lee@"));
        assertFalse(U.isValidEmail(""));
        assertFalse(U.isValidEmail(null));
    }

    @Test
    public void clickThrottlesShareOneClock() {
        // This first call stamps the shared clock that both throttles read.
        U.multiClickNew();
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        // 600 ms after that stamp is enough for multiClick to accept the tap.
        assertTrue(U.multiClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        // 1200 ms since the last multiClickNew, but multiClick stamped the shared clock 600 ms ago.
        assertFalse(U.multiClickNew());
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        // A 400 ms gap is too short for multiClick.
        assertFalse(U.multiClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        // A refused tap stamps the clock too.
        assertFalse(U.multiClick());
    }

    @Test
    public void toastWithoutAContextIsNotBuilt() {
        assertNull(U.showToast(null, "Saved"));
    }

    @Test
    public void formatDate() {
        assertEquals("05/03/2024", U.formatDate("2024-03-05", "dd/MM/yyyy"));
        // Input not written like 2024-03-05 yields an empty string, while null input gives null.
        assertEquals("", U.formatDate("5 March 2024", "dd/MM/yyyy"));
        assertNull(U.formatDate(null, "dd/MM/yyyy"));
    }

    @Test
    public void getDateUsesDefaultTimeZone() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("2024-03-05", U.getDate(1709596800000L)); // 2024-03-05T00:00:00Z
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // Midnight UTC is still the evening of 4 March in New York, so the date follows the
            // default zone.
            assertEquals("2024-03-04", U.getDate(1709596800000L));
        } finally {
            // Restoring the saved zone keeps other tests independent of this one.
            TimeZone.setDefault(saved);
        }
    }
}
