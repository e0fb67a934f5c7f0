package com.zennetia.android.sdk.scanid.callback;

import com.zennetia.android.sdk.scanid.response.OctusResult;

/**
 * Receives the outcome of a scan started with Octus.initialise.
 */
public interface OctusResultCallback {

    void onScanSuccess(OctusResult result);

    /**
     * Failure brings only an error code, with no OctusResult.
     */
    void onScanFailure(String errorCode);
}
