package com.zennetia.android.sdk.scanid.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zennetia.android.sdk.octus.ocr.ScanResultReceiver;
import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.callback.OctusResultCallback;

/**
 * OCTUS Singleton class
 * instances to configure and start scan for ID
 */
public class Octus {

    /**
     * Both the instance and the config are static, so each setSdkConfig call replaces the config
     * for every Octus reference, including older ones.
     */
    private static Octus instance;
    private static OctusConfig octusConfig;
    private Boolean shouldEnableLogs;

    {
        // Logging is off unless enableLogs is called; the flag is kept per instance, and
        // setSdkConfig builds a new instance, which turns it off again.
        shouldEnableLogs = false;
    }

    private Octus(OctusConfig config) {
        octusConfig = config;
    }

    public static Octus setSdkConfig(OctusConfig config) {
        instance = new Octus(config);
        return instance;
    }

    private boolean validateOctusConfig(OctusConfig octusConfig, OctusResultCallback mCallback) {

        // A config without a document type is reported through the callback as "808" rather
        // than thrown.
        if (octusConfig.getDocumentType() == null) {
            mCallback.onScanFailure("808");
            return false;
        }

        return true;
    }

    public Octus enableLogs() {
        shouldEnableLogs = true;
        return this;
    }


    /**
     * Starts the scanner activity with the config and passes the result to OctusResultCallback
     *
     * @param mContext context used to start the scanner activity
     * @param mCallback receives the scan result
     */
    public void initialise(Context mContext, OctusResultCallback mCallback) {

        // These checks throw at once, while an invalid config is reported asynchronously through
        // the callback; callers must handle both.
        if (octusConfig == null) {
            throw new IllegalArgumentException("instance of OctusConfig is null");
        }

        if (mCallback == null) {
            throw new IllegalArgumentException("instance of OctusResultCallback is null");
        }

        if (mContext == null) {
            throw new IllegalArgumentException("instance of Context/Activity is null");
        }

        if(!validateOctusConfig(octusConfig, mCallback)) return;

        // The Handler is bound to the calling thread's Looper, so initialise must be called on a
        // thread that has one, such as the main thread.
        ScanResultReceiver receiver = new ScanResultReceiver(new Handler(), mCallback);
        Intent intent = new Intent(mContext, IDScannerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("OCTUS_SETTINGS", octusConfig);
        bundle.putParcelable("OCTUS_CALLBACK", receiver);
        // Passes the caller's class name to the scanner activity along with the config and the
        // result receiver.
        bundle.putString("OCTUS_CLASS_REFERENCE", mContext.getClass().getName());
        intent.putExtras(bundle);
        // Outside an Activity (an application or service context) the scanner needs a task of its own.
        if (!(mContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
