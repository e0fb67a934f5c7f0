/*
 * Hosts the camera preview in one of two surfaces: a SurfaceView driven by a CameraController when
 * cameraMode is true, or a CameraTextureView driven by a CameraSource otherwise. Callers set the
 * public fields (mode, source, overlay, activity, sizeCallback, startRequested) before a surface
 * appears. The surface listeners and onLayout all lead into startCamera, which runs only once
 * startRequested and surfaceReady are both true. On a start it draws a cutout rectangle, sized
 * from the preview, on the overlay and reports start failures to the activity as
 * scanTimeOut("807"). onLayout scales the children to the preview's aspect ratio and retries the
 * start.
 */
package com.zennetia.android.sdk.scanid.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;

import com.zennetia.android.sdk.octus.ocr.CameraController;
import com.zennetia.android.sdk.octus.ocr.CameraSource;
import com.zennetia.android.sdk.octus.ocr.CameraTextureView;
import com.zennetia.android.sdk.octus.ocr.CutoutOverlay;
import com.zennetia.android.sdk.octus.ocr.StringSimilarity;
import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {
    public Context context;
    public SurfaceView surfaceView;
    public CameraTextureView textureView;
    /**
     * Set true by the caller to allow a start; cleared by stopCamera, by a completed start and by
     * a SecurityException, so each new start needs a new request.
     */
    public boolean startRequested;
    /**
     * True between the active surface's creation and its destruction; set by whichever of the two
     * listeners fires.
     */
    public boolean surfaceReady;
    /**
     * Selects the pair used throughout: true uses surfaceView with cameraSource, false uses
     * textureView with textureSource.
     */
    public boolean cameraMode;
    public boolean paused = false;
    public boolean previewAdded;
    public CameraController cameraSource;
    public CameraSource textureSource;
    public GraphicOverlay overlay;
    public IDScannerActivity activity;
    public CameraSourcePreview.SizeCallback sizeCallback;
    public int displayWidth;
    public int displayHeight;
    /**
     * Passed to textureSource.start; read only in the constructors, so a later rotation is not
     * picked up by this view.
     */
    public int displayRotation;

    /**
     * Both surfaces are created and given their listeners, but neither is added as a child in this
     * class.
     */
    public CameraSourcePreview(final Context context) {
        super(context);
        this.context = context;
        this.displayWidth = StringSimilarity.getDisplayWidth(context);
        this.displayHeight = StringSimilarity.getDisplayHeight(context);
        this.displayRotation = StringSimilarity.getDisplayRotation(context);
        this.startRequested = false;
        this.surfaceReady = false;
        this.surfaceView = new SurfaceView(context);
        this.surfaceView.getHolder().addCallback(this.surfaceCallback);
        this.textureView = new CameraTextureView(context);
        this.textureView.setSurfaceTextureListener(this.textureListener);
    }

    public CameraSourcePreview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.paused = false;
        this.context = context;
        this.displayWidth = StringSimilarity.getDisplayWidth(context);
        this.displayHeight = StringSimilarity.getDisplayHeight(context);
        this.displayRotation = StringSimilarity.getDisplayRotation(context);
        this.startRequested = false;
        this.surfaceReady = false;
        this.surfaceView = new SurfaceView(context);
        this.surfaceView.getHolder().addCallback(this.surfaceCallback);
        this.textureView = new CameraTextureView(context);
        this.textureView.setSurfaceTextureListener(this.textureListener);
    }

    /**
     * Only ORIENTATION_PORTRAIT counts as portrait; any other value takes the landscape cutout in
     * startCamera.
     */
    public final boolean isPortrait() {
        final int orientation = this.context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return false;
        }
    }

    public final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // stopCamera also clears startRequested, so a recreated surface does not restart the
            // camera without a new request.
            stopCamera();
            surfaceReady = false;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            // overlay is used without a null check, so it must be set before the SurfaceView's
            // surface is created; raising it keeps the cutout above the preview sibling.
            CameraSourcePreview.this.overlay.bringToFront();
            try {
                startCamera();
            } catch (IOException e) {
                // An IOException escaping startCamera ends the scan with the same code "807" used
                // for every start failure.
                activity.scanTimeOut("807");
            }
        }
    };

    public final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceReady = true;
            try {
                startCamera();
            } catch (IOException e) {
                activity.scanTimeOut("807");
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            surfaceReady = false;
            stopCamera();
            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // callback returns.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Clears the flag even when no source is set; only the source that matches cameraMode is
     * stopped.
     */
    public void stopCamera() {
        this.startRequested = false;
        if (cameraMode) {
            if (cameraSource != null) {
                cameraSource.stop();
            }
        } else {
            if (textureSource != null) {
                textureSource.stop();
            }
        }
    }

    public final void startCamera() throws IOException {
        // Both checks are needed because the surface listeners may fire before the caller asks for
        // a start, and onLayout calls this on every pass whether or not a surface exists.
        if (this.startRequested && this.surfaceReady) {
            try {
                if (cameraMode) {
                    this.cameraSource.setPreviewDisplay(this.surfaceView.getHolder());
                    if (this.overlay != null) {
                        this.overlay.clear();
                        // In this branch previewSize must already be non-null, as it is read
                        // without a check.
                        Size size = this.cameraSource.previewSize;
                        // The short and long sides are taken with min and max so each orientation
                        // can assign them to width and height itself.
                        int min = Math.min(size.getWidth(), size.getHeight());
                        int max = Math.max(size.getWidth(), size.getHeight());
                        if (!isPortrait()) {
                            overlay.setCameraInfo(max, min, cameraSource.facing);
                            // The landscape cutout spans the middle 70% of the width and 25% to
                            // 60% of the height; for a 1920x1080 preview: left 288, right 1632,
                            // top 1080-810=270, bottom 1080-432=648.
                            int left = (int) (max * 0.15);
                            int top = min - ((int) (min * 0.75));
                            int right = max - left;
                            int bottom = min - (int) (min * 0.40);
                            Rect rect = new Rect(left, top, right, bottom);
                            CutoutOverlay rectGraphic = new CutoutOverlay(this.overlay, rect, true);
                            this.overlay.add(rectGraphic);
                        } else {
                            this.overlay.setCameraInfo(min, max, this.cameraSource.facing);

                            // The portrait cutout starts as the middle 70% of the short side and
                            // 25% to 60% down the long side.
                            int left = (int) (min * 0.15);
                            int right = min - left;

                            int bottom = max - (int) (max * 0.40);
                            int top = max - (int) (max * 0.75);

                            // Previews whose short side is under 960 widen the cutout to 90% and
                            // raise its bottom to 55% of the long side; e.g. 720x1280 gives left
                            // 36, right 684, top 320, bottom 704 before the inset.
                            if(min < 960) {
                                left = (int) (min*0.05);
                                right = min-left;
                                bottom = max - (int)(max * 0.45);
                            }
                            // Each edge moves inward by 2% of its span; for 1080x1920, left 162,
                            // top 480, right 918, bottom 1152 become 177, 493, 903, 1139 (756*0.02
                            // truncates to 15, 672*0.02 to 13).
                            Rect rect = new Rect(left + (int) ((right - left) * 0.02),
                                    top + (int) ((bottom - top) * 0.02),
                                    right - (int) ((right - left) * 0.02),
                                    bottom - (int) ((bottom - top) * 0.02));
                            CutoutOverlay rectGraphic = new CutoutOverlay(this.overlay, rect, true);
                            this.overlay.add(rectGraphic);

                            // Only the portrait branches update these static sizes, so after a
                            // landscape start they keep whatever values they held before.
                            IDScannerActivity.screenWidth = min;
                            IDScannerActivity.screenHeight = max;
                        }
                    }
                } else {
                    this.textureSource.start(this.textureView, this.displayRotation);
                    // The preview size is known only now: lays the picture out again to its shape.
                    requestLayout();
                    if (this.overlay != null) {
                        this.overlay.clear();
                        Size size = this.textureSource.previewSize;
                        // With no preview size the cutout cannot be placed, so the source is
                        // dropped and the scan ends with "807"; this check runs only when an
                        // overlay is set.
                        if (size == null) {
                            textureSource = null;
                            activity.scanTimeOut("807");
                        } else {
                            int min = Math.min(size.getWidth(), size.getHeight());
                            int max = Math.max(size.getWidth(), size.getHeight());
                            if (!isPortrait()) {
                                overlay.setCameraInfo(max, min, textureSource.facing);
                                int left = (int) (max * 0.15);
                                int top = min - ((int) (min * 0.75));
                                int right = max - left;
                                int bottom = min - (int) (min * 0.40);
                                Rect rect = new Rect(left, top, right, bottom);
                                CutoutOverlay rectGraphic = new CutoutOverlay(this.overlay, rect, true);
                                this.overlay.add(rectGraphic);
                            } else {
                                this.overlay.setCameraInfo(min, max, textureSource.facing);

                                int left = (int) (min * 0.15);
                                int right = min - left;

                                int bottom = max - (int) (max * 0.40);
                                int top = max - (int) (max * 0.75);

                                // The texture path uses a higher threshold, 1120, and a bottom at
                                // 58% of the long side; 1080x1920 qualifies: left 54, right 1026,
                                // top 480, bottom 1920-806=1114, and the 2% inset gives 73, 492,
                                // 1007, 1102.
                                if(min < 1120) {
                                    left = (int) (min*0.05);
                                    right = min-left;
                                    bottom = max - (int)(max * 0.42);
                                }

                                Rect rect = new Rect(left + (int) ((right - left) * 0.02),
                                        top + (int) ((bottom - top) * 0.02),
                                        right - (int) ((right - left) * 0.02),
                                        bottom - (int) ((bottom - top) * 0.02));
                                CutoutOverlay rectGraphic = new CutoutOverlay(this.overlay, rect, true);
                                this.overlay.add(rectGraphic);
                                IDScannerActivity.screenWidth = min;
                                IDScannerActivity.screenHeight = max;
                            }
                        }
                    }
                }
                // Cleared after a successful start, so later onLayout passes do not start the
                // camera again; a SecurityException clears it too and ends the scan with "807".
                this.startRequested = false;
            } catch (final SecurityException e) {
                this.startRequested = false;
                activity.scanTimeOut("807");
            } finally {
                // Runs after every attempt that passed the guard, including one that ends in an
                // IOException before it propagates, so sizeCallback must be set by then.
                this.sizeCallback.onSizeReady(getWidth(), getHeight());
            }
        }
    }

    /**
     * resolveSize takes the exact size from an EXACTLY spec; under AT_MOST or UNSPECIFIED it uses
     * the suggested minimum, capped by the spec's limit for AT_MOST.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }


    @Override
    public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fallback size used until the active source reports a preview size.
        int width = 1080;
        int height = 1920;
        // Android clears this request when the current layout ends, so it brings no second pass;
        // startCamera asks for the layout that the camera's size needs.
        requestLayout();
        if (cameraMode) {
            if (cameraSource != null) {
                final Size size = cameraSource.previewSize;
                if (size != null) {
                    width = size.getWidth();
                    height = size.getHeight();
                }
            }
        } else {
            if (textureSource != null) {
                Size size = textureSource.previewSize;
                if (size != null) {
                    width = size.getWidth();
                    height = size.getHeight();
                }
            }
        }
        if (cameraMode) {
            // Computes height and width for potentially doing fit width.
            final int cameraWidth = (right - left);
            final int cameraHeight = (bottom - top);
            int childWidth = cameraWidth;
            int childHeight = cameraHeight;
            int childXOffset = 0;
            int childYOffset = 0;
            // Preview height is compared with view width because the frame is turned upright; e.g.
            // a view of 1080x2400 with a 1920x1080 preview gives widthRatio 1080/1080=1.0 and
            // heightRatio 2400/1920=1.25.
            float widthRatio = (float) childWidth / (float) height;
            float heightRatio = (float) childHeight / (float) width;
            // To fill the view with the camera preview, while also preserving the correct aspect
            // ratio, it is usually necessary to slightly oversize the child and to crop off portions
            // along one of the dimensions.  We scale up based on the dimension requiring the most
            // correction, and compute a crop offset for the other dimension.
            if (widthRatio > heightRatio) {
                childHeight = (int) (width * widthRatio);
                childYOffset = -(childHeight - cameraHeight) / 2;
            } else {
                // Continuing the example: childWidth is 1080*1.25=1350 and the offset is
                // -(1350-1080)/2=-135, so the children span -135 to 1215 and 135 pixels are
                // cropped on each side.
                childWidth = (int) (height * heightRatio);
                childXOffset = -(childWidth - cameraWidth) / 2;
            }

            for (int i = 0; i < getChildCount(); ++i) {
                // One dimension will be cropped.  We shift child over or up by this offset.
                getChildAt(i).layout(
                        childXOffset, childYOffset, childWidth + childXOffset, childHeight + childYOffset);
            }
        } else {
            /*
              We need to preserve the aspect ratio of the preview image.
              To get around this, we compute
              the new height of a scaled-with-view-width image
              and, if that is too tall, the new width of a scaled-with-view-height image.
             */
            // The frame is turned upright, as in the camera2 branch: the preview's height is its
            // upright width.
            int previewWidth = height;
            int childWidth = (right - left);
            int childHeight = (bottom - top);
            // Example: for a 1080x2400 view and a 1920x1080 preview, scaledHeight is
            // 1080/1080*1920=1920, which fits, so the children get 1080x1920.
            int scaledHeight = (int) (childWidth / (float) previewWidth * width);
            if (scaledHeight > childHeight) {
                childWidth = (int) (childHeight / (float) width * previewWidth);
            } else {
                childHeight = scaledHeight;
            }
            // Children are pinned to the top-left corner rather than centred, so unused space
            // falls below or to the right.
            for (int i = 0; i < getChildCount(); ++i) {
                getChildAt(i).layout(
                        0, 0, childWidth, childHeight);
            }
        }
        try {
            // Retried on every layout; the guard in startCamera makes this do nothing unless a
            // start is pending and the surface exists.
            startCamera();
        } catch (IOException e) {
            activity.scanTimeOut("807");
        }
    }

    /**
     * Receives the view size once a camera start attempt has finished.
     */
    public interface SizeCallback {
        void onSizeReady(int width, int height);
    }


}
