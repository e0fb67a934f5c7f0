package com.zennetia.android.sdk.octus.ocr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdScanDetectorTest {

    private IDScannerActivity activity;
    private OctusResult delivered;
    private final Bitmap card = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);

    /**
     * Starts the scanner as a host app does, puts it past the licence check (a valid,
     * non-transactional licence) and builds the engine on the pages the Activity sets up.
     */
    private IdScanDetector scan(Document document, Country country, Utility.SubType subType, Utility.Side side) throws Exception {
        OctusConfig config = new OctusConfig.Builder().setDocumentType(document).setDocumentCountry(country)
                .setDocumentSubType(subType).setDocumentSide(side).setScanMode(Utility.ScanMode.AUTO)
                .setLanguage(Utility.Language.EN).setScanAlertType(Utility.Alert.NONE).build();
        Bundle extras = new Bundle();
        extras.putParcelable("OCTUS_SETTINGS", config);
        extras.putParcelable("OCTUS_CALLBACK", new ScanResultReceiver(new Handler(Looper.getMainLooper()), new OctusResultCallback() {
            @Override
            public void onScanSuccess(OctusResult result) {
                delivered = result;
            }

            @Override
            public void onScanFailure(String errorCode) {
            }
        }));
        extras.putString("OCTUS_CLASS_REFERENCE", "com.example.host.MainActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IDScannerActivity.class).putExtras(extras);
        activity = Robolectric.buildActivity(IDScannerActivity.class, intent).setup().get();
        field("sdkLicence").set(activity, new SDKLicence("OCTUS", "APP", "com.example.host", "2999-12-31", 0, "", "", ""));
        Method initScanScreen = IDScannerActivity.class.getDeclaredMethod("initScanScreen", Bundle.class);
        initScanScreen.setAccessible(true);
        initScanScreen.invoke(activity, (Bundle) null);
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        List<ScanPage> pages = (List<ScanPage>) field("idSpecifications").get(activity);
        IdScanDetector detector = new IdScanDetector(activity, pages, document, subType, country, false,
                Utility.Status.NO.toString(), side, Utility.Orientation.ALL_ANGLES, Utility.ScanMode.AUTO);
        field("idDetector").set(activity, detector);
        return detector;
    }

    private static Field field(String name) throws Exception {
        Field field = IDScannerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Each text is read as two frames in a row, as the parsers confirm a reading over two. */
    private OctusResult read(IdScanDetector detector, String... texts) {
        for (String text : texts) {
            detector.processText(text, card);
            detector.processText(text, card);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void panCard() throws Exception {
        IdScanDetector detector = scan(Document.PAN, Country.IN, Utility.SubType.OCR, Utility.Side.FRONT);
        OctusResult result = read(detector, "INCOME TAX DEPARTMENT\nGOVT. OF INDIA\nRAHUL KUMAR SHARMA\nSURESH KUMAR SHARMA\n"
                + "15/08/1990\nPermanent Account Number\nABCPS1234K\nSignature");
        assertEquals("ABCPS1234K", result.getDocumentNumber1());
        assertEquals("RAHUL KUMAR SHARMA", result.getName1());
        assertEquals("15/08/1990", result.getDateOfBirth());
    }
}
