package com.zennetia.android.sdk.octus.ocr;

import android.content.Context;
import android.view.TextureView;

/**
 * The TextureView the camera1 source (CameraSource) draws its preview on.
 */
public class CameraTextureView extends TextureView {
    /**
     * This is the only constructor, so the view is built in code; layout inflation needs the
     * (Context, AttributeSet) one.
     */
    public CameraTextureView(Context context) {
        super(context);
    }
}
