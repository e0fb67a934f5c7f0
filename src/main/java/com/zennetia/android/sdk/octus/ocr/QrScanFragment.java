/*
 * Shows the QR scan screen: it inflates the layout, binds its views, applies bundled fonts and
 * starts with both hints hidden. Once the scan frame is first laid out, ScanLayoutListener starts
 * a pulsing scan-line animation and stores it in lineAnimator, and a half-second timer then
 * reveals the first hint. The public fields are the state shared with ScanLayoutListener and
 * ScanAnimatorListener, and onDestroy cancels the timer and animator that onViewCreated set up.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zennetia.android.sdk.scanid.R;
import com.zennetia.android.sdk.scanid.support.DrawCircles;
import com.zennetia.android.sdk.scanid.support.FrameOverlayView;
import com.zennetia.android.sdk.scanid.support.PointsOverlayView;

public class QrScanFragment extends Fragment {
    public LinearLayout scanFrame;
    public View scanLine;
    public ValueAnimator lineAnimator;
    public TextView hintText1;
    public TextView hintText2;
    public DrawCircles dotView;
    /**
     * Cleared by ScanAnimatorListener when an animation ends; nothing in this class sets it.
     */
    public boolean isAnimating;
    public PointsOverlayView pointsOverlay;
    public FrameOverlayView scanFrameView;
    public CountDownTimer hideTimer;


    public QrScanFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view= inflater.inflate(R.layout.fragment_qrscan_ui, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both may still be running: the animator repeats without end and the timer could fire
        // after destruction, so each is cancelled if it was created.
        if (hideTimer != null) {
            hideTimer.cancel();
        }

        if (lineAnimator != null) {
            lineAnimator.cancel();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hintText1 = view.findViewById(R.id.scan_qr_tv1);
        hintText2 = view.findViewById(R.id.scan_qr_tv2);
        scanFrame = view.findViewById(R.id.capture_scan_frame);
        scanLine = view.findViewById(R.id.capture_scan_line);
        dotView = view.findViewById(R.id.dotView);
        pointsOverlay = view.findViewById(R.id.points_overlay_view);
        scanFrameView = view.findViewById(R.id.scan_frame_view);

        Typeface boldTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Gotham_bold_regular.ttf");
        Typeface mediumTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamMedium.ttf");

        hintText1.setTypeface(boldTypeface);
        hintText2.setTypeface(mediumTypeface);

        // dotView and hintText2 also start at zero alpha, so making them visible needs their alpha
        // raised as well.
        hintText1.setVisibility(View.GONE);
        hintText2.setVisibility(View.GONE);
        scanFrame.setVisibility(View.VISIBLE);

        dotView.setAlpha(0f);
        hintText2.setAlpha(0f);

        // onViewCreated already runs on the UI thread, so this registers at once; the listener
        // then waits for the first layout pass so the frame has its size before the animation
        // starts.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ScanLayoutListener(QrScanFragment.this));
            }
        });

        // A single 500 ms interval: onTick does nothing, and onFinish shows the first hint half a
        // second after the view is created.
        hideTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                hintText1.setVisibility(View.VISIBLE);
            }
        }.start();

    }

}
