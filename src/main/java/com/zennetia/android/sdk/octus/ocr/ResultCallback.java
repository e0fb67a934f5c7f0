package com.zennetia.android.sdk.octus.ocr;

import com.zennetia.android.sdk.scanid.response.OctusResult;

/**
 * Told by a parser when it has finished reading one side of a document.
 */
public interface ResultCallback {

    /**
     * Receives the result for the side just read.
     */
    void markSideDone(OctusResult result);
}
