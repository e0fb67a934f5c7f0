package com.zennetia.android.sdk.octus.ocr;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.text.TextRecognizer;
import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import java.util.List;

/**
 * The scan engine: receives camera frames and hands what it recognises to the parser for the
 * document. (Members only; the engine itself lands with its own issue.)
 */
public class IdScanDetector extends Detector<Object> implements ResultCallback {
    public static boolean frameBusy = true;
    public IDScannerActivity activity;
    public OctusResult result = new OctusResult();
    public FaceDetector faceDetector;
    public BarcodeDetector barcodeDetector;
    public TextRecognizer textRecognizer;
    public Object ocrEngine;
    public String maskRequired;
    public int addressMisses;
    public boolean addressOnLeft;
    public boolean faceCaptured;
    public boolean faceMatched;
    public boolean textMatched;
    public boolean watermarkApplied;
    public boolean unusedO0;
    public boolean flagL;
    public boolean photoSaved;
    public boolean flatWarningShown;
    public boolean orientationChecked;
    public boolean unusedP;
    public int frameIndex;
    public int stateCode;
    public int mrzRetries;
    public boolean mrzCompleted;
    public Bitmap mrzIdImage;
    public Animator scanAnimator;

    public IdScanDetector(IDScannerActivity activity, List<ScanPage> pages, Document document, Utility.SubType subType,
                          Country country, boolean useCamera2, String aadhaarNoMaskedStatus, Utility.Side side,
                          Utility.Orientation orientation, Utility.ScanMode scanMode) {
        this.activity = activity;
        this.maskRequired = aadhaarNoMaskedStatus;
    }

    @Override
    public SparseArray<Object> detect(Frame frame) {
        return null;
    }

    public void advancePage() {
    }

    public void applyWatermark(Bitmap bitmap) {
    }

    public String saveBitmapToFile(Bitmap bitmap) {
        return "";
    }

    public Bitmap maskAadhaarNumber(Bitmap bitmap) {
        return bitmap;
    }

    public void setIdType(String idType) {
    }

    @Override
    public void markSideDone(OctusResult result) {
    }

    public void markQrDone(OctusResult result) {
    }
}
