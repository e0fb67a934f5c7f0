/*
 * Drives the SDK from host to callback under Robolectric, where a started Activity is only
 * recorded, not launched. The first two tests take the recorded Intent, build IDScannerActivity
 * from it and idle the main looper so queued work runs before the assertion. One goes through
 * HostActivity with its defaults, one calls Octus directly with optional settings unset, and the
 * last checks the builder alone.
 */
package com.zennetia.android.sdk.scanid.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.callback.OctusResultCallback;
import com.zennetia.android.sdk.scanid.exception.OctusInitException;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OctusStartTest {

    @Test
    public void invalidLicenceReachesHostCallbackAs806() {
        // With no octus.* properties set, HostActivity uses the licence "not-a-licence", and the
        // code expected back is "806".
        assertEquals("onScanFailure: 806", StartOctus.start());
    }

    /**
     * Language, alert type, subtype and side left unset: the config is parcelled as a device sends
     * it to another Activity, and the Activity, with its own defaults, reaches the licence check.
     */
    @Test
    public void configWithoutOptionalSettingsReachesHostCallback() throws Exception {
        OctusConfig config = new OctusConfig.Builder().setLicenseKey("not-a-licence").setDocumentType(Document.PAN)
                .setDocumentCountry(Country.IN).setScanMode(Utility.ScanMode.AUTO).build();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array lets the anonymous callback store the code, since it can only use
        // effectively final locals.
        String[] received = new String[1];
        Octus.setSdkConfig(config).initialise(host, new OctusResultCallback() {
            @Override
            public void onScanSuccess(OctusResult result) {
            }

            @Override
            public void onScanFailure(String errorCode) {
                received[0] = errorCode;
            }
        });
        Intent started = shadowOf(host).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(started.getParcelableExtra("OCTUS_SETTINGS"), 0);
        // Rewinds the parcel to its start; reading from the write position would find no data.
        parcel.setDataPosition(0);
        // The Activity then gets an OctusConfig rebuilt from the parcel rather than the builder's
        // object, so the unset fields go through the same read path as on a device.
        started.putExtra("OCTUS_SETTINGS", (OctusConfig) parcel.readParcelable(OctusConfig.class.getClassLoader()));
        Robolectric.buildActivity(IDScannerActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("806", received[0]);
    }

    @Test
    public void builderRefusesEmptyLicenceKey() {
        assertThrows(OctusInitException.class, () -> new OctusConfig.Builder().setLicenseKey(""));
    }
}
