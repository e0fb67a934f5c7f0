package com.zennetia.android.sdk.scanid.settings;

import android.content.Intent;

import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK as a host app does (README): HostActivity calls Octus.initialise, and
 * IDScannerActivity is started from the Intent that Octus sent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOctus {

    /** Runs the host, then the Activity that Octus started; returns what the callback received. */
    public static String start() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Intent started = shadowOf(host).getNextStartedActivity();
        // Null when HostActivity stopped before anything was started, as on OctusInitException.
        // received already holds the outcome then.
        if (started != null) {
            Robolectric.buildActivity(IDScannerActivity.class, started).setup();
            // Runs the Activity's posted work, including any failure callback, before received is
            // read.
            ShadowLooper.idleMainLooper();
        }
        return HostActivity.received;
    }

    @Test
    public void run() {
        start();
    }
}
