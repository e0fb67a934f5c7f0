/*
 * Decrypts a byte array with AES in ECB mode and PKCS5 padding, and returns null instead of
 * throwing when any step fails.
 */
package com.zennetia.android.sdk.facesdk.licence;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class AesDecryptor {
    public static byte[] decryptAes(SecretKey secretKey, byte[] data) {
        try {
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, secretKey);
            return instance.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
