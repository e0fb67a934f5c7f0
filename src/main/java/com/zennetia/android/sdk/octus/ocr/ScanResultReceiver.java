/*
 * Hands scan outcomes sent through an Android ResultReceiver to an OctusResultCallback. Code 1001
 * reads the parcelable OctusResult stored under "SCANNED_DATA" and passes it to onScanSuccess.
 * Code 1002 reads the string under "ERROR_CODE" and passes it to onScanFailure. Other codes are
 * ignored. With a non-null Handler, the callback runs on that handler's thread.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.zennetia.android.sdk.scanid.callback.OctusResultCallback;
import com.zennetia.android.sdk.scanid.response.OctusResult;

public class ScanResultReceiver extends ResultReceiver {

    public OctusResultCallback callback;

    public ScanResultReceiver(Handler handler, OctusResultCallback callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        switch (resultCode) {
            case 1001:
                OctusResult octusResult = resultData.getParcelable("SCANNED_DATA");
                callback.onScanSuccess(octusResult);
                break;

            case 1002:
                String errorCode = resultData.getString("ERROR_CODE");
                callback.onScanFailure(errorCode);
                break;
        }
    }
}
