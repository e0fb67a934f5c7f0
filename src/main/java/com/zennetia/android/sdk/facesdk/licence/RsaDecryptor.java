/*
 * Decrypts bytes with an RSA public key, which recovers a licence's AES key; a failure prints a
 * stack trace and returns null.
 */
package com.zennetia.android.sdk.facesdk.licence;

import java.security.PublicKey;

import javax.crypto.Cipher;

public final class RsaDecryptor {

    public static byte[] decryptRsa(PublicKey publicKey, byte[] data) {
        try {
            Cipher instance = Cipher.getInstance("RSA");
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, publicKey);
            return instance.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
