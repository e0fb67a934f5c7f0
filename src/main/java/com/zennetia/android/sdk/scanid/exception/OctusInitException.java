package com.zennetia.android.sdk.scanid.exception;

/**
 * Thrown by OctusConfig.Builder when a required setting is missing or empty.
 */
public class OctusInitException extends Exception {

    /**
     * A checked exception, so code calling the builder must catch or declare it.
     */
    public OctusInitException(String message) {
        super(message);
    }
}
