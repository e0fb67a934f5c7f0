// Small stand-in written for this project for the outside transaction (billing) SDK
// (com.zennetia.android.sdk.transactionsdk), which cannot be had here. It does no network: it
// answers unpaid unless a test has called setPaid(true).
package com.zennetia.android.sdk.transactionsdk;

/**
 * Reports a finished scan to the billing service. The stand-in answers at once, on the
 * calling thread.
 */
public class SDKTransactionManager {

    /** Error code of the unpaid answer. */
    private static final int PAYMENT_REQUIRED = 402;

    private static volatile boolean paid = false;

    public SDKTransactionManager(String apiBaseURL, String apiKey, String apiSec) {
    }

    /** Only tests call this: switches the answer of every manager to paid (onSuccess). */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public void sendTransactionInfo(String appId, String sdk, String docInfo, SDKTransactionCallback callback) {
        if (paid) {
            callback.onSuccess();
        } else {
            callback.onFailure(PAYMENT_REQUIRED, "Transaction not paid");
        }
    }
}
