/*
 * Runs the SDK start path inside an Activity so a test can see what the host callback gets.
 * onCreate clears the static received, builds a config from properties with fixed defaults, then
 * passes it to Octus.setSdkConfig and initialise along with a callback. Either callback method, or
 * an OctusInitException, writes one line into received. StartOctus reads that static field only
 * after starting the Activity Octus asked for, so a value appears only once that flow has run.
 */
package com.zennetia.android.sdk.scanid.settings;

import android.app.Activity;
import android.os.Bundle;

import com.zennetia.android.sdk.scanid.callback.OctusResultCallback;
import com.zennetia.android.sdk.scanid.exception.OctusInitException;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

/**
 * A small host app: builds an OctusConfig from system properties (octus.document, octus.country,
 * octus.subType, octus.side, octus.scanMode, octus.licence) and starts the SDK the way a host
 * app does. What the callback receives is kept in {@link #received} and printed.
 */
public class HostActivity extends Activity {
    public static String received;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is static and outlives the Activity, so without this reset a value from an
        // earlier run in the same JVM would be reported when no callback fires.
        received = null;
        try {
            OctusConfig config = new OctusConfig.Builder()
                    .setLicenseKey(System.getProperty("octus.licence", "not-a-licence"))
                    .setDocumentType(Document.valueOf(System.getProperty("octus.document", "PAN")))
                    .setDocumentCountry(Country.valueOf(System.getProperty("octus.country", "IN")))
                    .setDocumentSubType(Utility.SubType.valueOf(System.getProperty("octus.subType", "OCR")))
                    .setDocumentSide(Utility.Side.valueOf(System.getProperty("octus.side", "FRONT")))
                    .setScanMode(Utility.ScanMode.valueOf(System.getProperty("octus.scanMode", "AUTO")))
                    .setLanguage(Utility.Language.EN)
                    .setScanAlertType(Utility.Alert.NONE)
                    .build();
            Octus.setSdkConfig(config).initialise(this, new OctusResultCallback() {
                @Override
                public void onScanSuccess(OctusResult result) {
                    received = "onScanSuccess: " + result.getDocumentType() + " " + result.getDocumentNumber1();
                    System.out.println(received);
                }

                @Override
                public void onScanFailure(String errorCode) {
                    received = "onScanFailure: " + errorCode;
                    System.out.println(received);
                }
            });
        } catch (OctusInitException e) {
            // Only OctusInitException is caught; any other exception from the builder or
            // initialise leaves onCreate, and received stays null.
            received = "OctusInitException: " + e.getMessage();
            System.out.println(received);
        }
    }
}
