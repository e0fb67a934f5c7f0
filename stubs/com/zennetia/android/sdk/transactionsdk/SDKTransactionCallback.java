// Small stand-in written for this project for the outside transaction (billing) SDK
// (com.zennetia.android.sdk.transactionsdk), which cannot be had here.
package com.zennetia.android.sdk.transactionsdk;

/**
 * Answer of the billing service to one transaction.
 */
public interface SDKTransactionCallback {

    void onFailure(int errorCode, String message);

    void onSuccess();
}
