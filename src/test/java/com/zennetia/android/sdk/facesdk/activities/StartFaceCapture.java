package com.zennetia.android.sdk.facesdk.activities;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts FaceCaptureActivity as a host app does (README), with the licence given as -Dface.licence,
 * and prints the result it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFaceCapture {

    /** Starts the Activity with the licence; returns its result code and extras. */
    public static String start(String licence) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceCaptureActivity.class)
                .putExtra(FaceCaptureActivity.LICENCE, licence);
        // setup() drives create, start and resume, so onCreate runs the licence check and a
        // rejected licence leaves a result.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(FaceCaptureActivity.class, intent).setup().get());
        // Null when the Activity set no result Intent.
        Bundle extras = activity.getResultIntent() == null ? null : activity.getResultIntent().getExtras();
        return "resultCode=" + activity.getResultCode() + " extras=" + extras;
    }

    @Test
    public void run() {
        // Without -Dface.licence the licence is the empty string.
        System.out.println(start(System.getProperty("face.licence", "")));
    }
}
