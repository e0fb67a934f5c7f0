package com.zennetia.android.sdk.scanid.settings;

import com.zennetia.android.sdk.scanid.exception.OctusInitException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class OctusStartTest {

    @Test
    public void invalidLicenceReachesHostCallbackAs806() {
        assertEquals("onScanFailure: 806", StartOctus.start());
    }

    @Test
    public void builderRefusesEmptyLicenceKey() {
        assertThrows(OctusInitException.class, () -> new OctusConfig.Builder().setLicenseKey(""));
    }
}
