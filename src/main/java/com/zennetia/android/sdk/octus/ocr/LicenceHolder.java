package com.zennetia.android.sdk.octus.ocr;

import com.zennetia.android.sdk.scanid.Licence.SDKLicence;

/**
 * Holds the licence read from the licence key; null until the key has been decrypted and parsed.
 */
public class LicenceHolder {
    /**
     * Stays null until something sets it, so readers must check before use.
     */
    public SDKLicence licence;
}
