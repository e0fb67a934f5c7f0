/*
 * Drives IDScannerActivity the way a host app would: Octus.initialise starts it, and the test
 * captures that intent and launches it under Robolectric. Each test then checks one outcome: which
 * fragment fills the container, where the four guidelines place the scan frame, how a drag moves
 * the QR frame, how the instructions and manual-capture flows go, and which error code reaches the
 * host callback. The received field is shared between the callback and the assertions. It stays
 * null until the activity reports success or failure.
 */
package com.zennetia.android.sdk.scanid.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zennetia.android.sdk.octus.ocr.CqlFragment;
import com.zennetia.android.sdk.octus.ocr.InstructionFragment;
import com.zennetia.android.sdk.octus.ocr.QrScanFragment;
import com.zennetia.android.sdk.octus.ocr.ScanInfoBackFragment;
import com.zennetia.android.sdk.octus.ocr.ScanInfoFrontFragment;
import com.zennetia.android.sdk.scanid.Licence.SDKLicence;
import com.zennetia.android.sdk.scanid.R;
import com.zennetia.android.sdk.scanid.callback.OctusResultCallback;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.settings.Octus;
import com.zennetia.android.sdk.scanid.settings.OctusConfig;
import com.zennetia.android.sdk.scanid.support.FrameOverlayView;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens past the licence check. The config carries no licence key, so onCreate stops
 * before the check; each test then puts the Activity in the state a valid licence leaves it in
 * (sdkLicence set) and calls the method onCreate calls next. No camera permission is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    /**
     * Kept in a field so tearDown can destroy the activity even when an assertion fails partway
     * through a test.
     */
    private ActivityController<IDScannerActivity> controller;
    /**
     * Null means no callback has fired. Otherwise it holds "success" or the error code passed to
     * onScanFailure.
     */
    private String received;

    private IDScannerActivity start(Document document, Utility.SubType subType, Utility.Side side,
                                    Utility.ScanMode scanMode, boolean instructions) throws Exception {
        // Cleared so a value left over from an earlier start in the same test cannot satisfy a
        // later assertion.
        received = null;
        // A plain host activity that is set up fully, so Octus.initialise has a started activity
        // to launch the scanner from.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OctusConfig config = new OctusConfig.Builder()
                .setDocumentType(document)
                .setDocumentCountry(Country.IN)
                .setDocumentSubType(subType)
                .setDocumentSide(side)
                .setScanMode(scanMode)
                .showInstruction(instructions)
                .setLanguage(Utility.Language.EN)
                .setScanAlertType(Utility.Alert.NONE)
                .build();
        // The callback only records the outcome. Tests then compare received with null, "804" or
        // "803".
        Octus.setSdkConfig(config).initialise(host, new OctusResultCallback() {
            @Override
            public void onScanSuccess(OctusResult result) {
                received = "success";
            }

            @Override
            public void onScanFailure(String errorCode) {
                received = errorCode;
            }
        });
        // Robolectric records a started activity instead of launching it. The recorded intent,
        // with whatever initialise put into it, is used to build the scanner.
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(IDScannerActivity.class, intent).setup();
        IDScannerActivity activity = controller.get();

        Field licence = IDScannerActivity.class.getDeclaredField("sdkLicence");
        licence.setAccessible(true);
        // sdkLicence is private, so reflection sets it to a new SDKLicence to match the state a
        // passed licence check leaves behind.
        licence.set(activity, new SDKLicence());
        Method next = IDScannerActivity.class.getDeclaredMethod(
                instructions ? "showInstructionsScreen" : "initScanScreen", Bundle.class);
        next.setAccessible(true);
        // A null Bundle matches a first launch with no saved state.
        next.invoke(activity, (Bundle) null);
        // Runs work posted to the main looper, such as fragment transactions, so the screen is in
        // place before the caller asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @After
    public void tearDown() {
        // The null check covers tests that already destroyed their controller and set it to null.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static Fragment shownFragment(IDScannerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the guideline timer (a real thread, 100 ms), then reads the frame. */
    private static float[] frame(IDScannerActivity activity) throws InterruptedException {
        // 300 ms leaves a margin over the 100 ms timer. Idling the main looper afterwards runs
        // anything the timer posted before the percents are read.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The expected arrays in the tests list guidePercent values in this same order.
        int[] ids = {R.id.guideline, R.id.guideline2, R.id.guideline3, R.id.guideline4};
        float[] percents = new float[4];
        for (int i = 0; i < 4; i++) {
            percents[i] = ((ConstraintLayout.LayoutParams) activity.findViewById(ids[i]).getLayoutParams()).guidePercent;
        }
        return percents;
    }

    @Test
    public void scanScreenOpensWithFragmentAndFrameForEachDocument() throws Exception {
        float[] card = {0.28f, 0.58f, 0.08f, 0.92f};
        float[] qr = {0.32f, 0.68f, 0.12f, 0.88f};
        // The cheque frame is wider on its first pair of values (0.1 to 0.9) than the card frame
        // (0.28 to 0.58).
        float[] cheque = {0.1f, 0.9f, 0.12f, 0.88f};
        // Each row holds: document, subtype, side, expected fragment class and expected frame.
        // FRM16 shows InstructionFragment even with instructions off, and ADR BACK opens straight
        // on the back fragment.
        Object[][] cases = {
                {Document.PAN, Utility.SubType.OCR, Utility.Side.FRONT, ScanInfoFrontFragment.class, card},
                {Document.ADR, Utility.SubType.OCR, Utility.Side.FRONT_BACK, ScanInfoFrontFragment.class, card},
                {Document.ADR, Utility.SubType.OCR, Utility.Side.BACK, ScanInfoBackFragment.class, card},
                {Document.ADR, Utility.SubType.QR_CODE, Utility.Side.FRONT, QrScanFragment.class, qr},
                {Document.FRM16, Utility.SubType.OCR, Utility.Side.FRONT, InstructionFragment.class, card},
                {Document.CQL, Utility.SubType.OCR, Utility.Side.FRONT, CqlFragment.class, cheque},
        };
        for (Object[] c : cases) {
            IDScannerActivity activity = start((Document) c[0], (Utility.SubType) c[1], (Utility.Side) c[2],
                    Utility.ScanMode.AUTO, false);
            // Used as the assertion message, so a failure names the row that broke.
            String name = c[0] + " " + c[1] + " " + c[2];
            assertEquals(name, c[3], shownFragment(activity).getClass());
            assertTrue(name, shownFragment(activity).getView() != null);
            float[] expected = (float[]) c[4];
            float[] actual = frame(activity);
            for (int i = 0; i < 4; i++) assertEquals(name, expected[i], actual[i], 0.001f);
            // Opening the screen alone must not call the host back.
            assertEquals(name, null, received);
            controller.pause().stop().destroy();
            // Set to null because this controller is already destroyed, so tearDown skips it. The
            // next start replaces it.
            controller = null;
        }
    }

    /** On a phone-sized screen, a finger drags the QR scan frame to the left past the touch slop. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void qrScanFrameFollowsADrag() throws Exception {
        IDScannerActivity activity = start(Document.ADR, Utility.SubType.QR_CODE, Utility.Side.FRONT,
                Utility.ScanMode.AUTO, false);
        // The test reads the fragment's scanFrameView and its frameRect directly to measure
        // movement.
        FrameOverlayView frameView = ((QrScanFragment) shownFragment(activity)).scanFrameView;
        float left = frameView.frameRect.left;
        float top = frameView.frameRect.top;
        // Twice the touch slop makes sure the move counts as a drag. For example, a slop of 24 px
        // gives a 48 px drag, from x=500 to x=452.
        int drag = 2 * ViewConfiguration.get(activity).getScaledTouchSlop();
        long now = SystemClock.uptimeMillis();
        // The expected movement relies on the point (500, 300) landing where this view accepts a
        // drag at this screen size.
        frameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 300, 0));
        frameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 500 - drag, 300, 0));
        frameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 500 - drag, 300, 0));
        // left must move by exactly the drag distance, and top must stay put because y never
        // changes.
        assertEquals(left - drag, frameView.frameRect.left, 0.01f);
        assertEquals(top, frameView.frameRect.top, 0.01f);
    }

    @Test
    public void instructionsNextButtonLeadsToScanScreen() throws Exception {
        IDScannerActivity activity = start(Document.PAN, Utility.SubType.OCR, Utility.Side.FRONT,
                Utility.ScanMode.AUTO, true);
        // With instructions on, the instructions container shows and no fragment has been added
        // yet.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_instructions).getVisibility());
        assertEquals(null, shownFragment(activity));

        // The next button must swap the instructions for the front scan fragment.
        activity.findViewById(R.id.front_anim_next_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(activity) instanceof ScanInfoFrontFragment);
    }

    @Test
    public void manualCaptureStartsScanAndTwoPageDocumentFlipsToBack() throws Exception {
        IDScannerActivity activity = start(Document.ADR, Utility.SubType.OCR, Utility.Side.FRONT_BACK,
                Utility.ScanMode.MANUAL, false);
        View captureButton = activity.findViewById(R.id.scan_action_button);
        View timerBar = activity.findViewById(R.id.id_horizontal_timer_progressbar);
        // In manual mode the capture button shows, and the timer bar stays hidden until a capture
        // starts.
        assertEquals(View.VISIBLE, captureButton.getVisibility());
        assertEquals(View.GONE, timerBar.getVisibility());

        captureButton.performClick();
        // Advances the paused main looper's clock by 300 ms, so delayed posts queued by the click
        // run before the check.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, timerBar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scannerBar).getVisibility());

        assertTrue(shownFragment(activity) instanceof ScanInfoFrontFragment);
        // Reports page 1 of 2 as done. The activity must move to the back fragment and show the
        // capture button again.
        activity.pageScanningDone(1, 2, Document.ADR);
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(activity) instanceof ScanInfoBackFragment);
        assertEquals(View.VISIBLE, captureButton.getVisibility());
        // One page of two must not produce a success or failure callback.
        assertEquals(null, received);
    }

    @Test
    public void backArrowSends804AndDeniedCameraSends803ToHost() throws Exception {
        IDScannerActivity activity = start(Document.PAN, Utility.SubType.OCR, Utility.Side.FRONT,
                Utility.ScanMode.AUTO, false);
        activity.findViewById(R.id.id_back_arrow).performClick();
        ShadowLooper.idleMainLooper();
        // The back arrow must report 804 to the host and finish the activity.
        assertEquals("804", received);
        assertTrue(activity.isFinishing());
        // Destroyed here because the next start overwrites the controller field.
        controller.pause().stop().destroy();

        activity = start(Document.PAN, Utility.SubType.OCR, Utility.Side.FRONT, Utility.ScanMode.AUTO, false);
        // No camera permission is granted, so starting the scan screen requests CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial fed back with request code 2 must report 803 to the host.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals("803", received);
    }
}
