/*
 * Builds a licence in the shape the checker reads and confirms that checkLicence answers 0 for it.
 * The payload is Base64 of "data|key", where data is the AES-encrypted JSON and key is that AES
 * key, in Base64, encrypted with a freshly generated RSA private key. A second case gives a
 * payload with no separator.
 */
package com.zennetia.android.sdk.facesdk.licence;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import static org.junit.Assert.assertEquals;

/**
 * A licence answers 1 or 2 only when its AES key was encrypted with the maker's RSA private key,
 * which the project does not have; so these tests can reach only the answer 0.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckerTest {
    /**
     * The same package name goes into the JSON and into the call, so the only thing that can
     * differ from a genuine licence is the RSA key.
     */
    private static final String APP = "com.zennetia.android.sdk.scanid";

    @Test
    public void wellFormedLicenceNotMadeWithTheMakersKeyAnswers0() throws Exception {
        String json = "{\"sdkName\":\"FACE\",\"type\":\"APP\",\"appId\":\"" + APP + "\",\"expiryDate\":\"2099-12-31\","
                + "\"transactional\":0,\"apiBaseURL\":\"\",\"apiKey\":\"\",\"apiSec\":\"\"}";
        SecretKey aesKey = KeyGenerator.getInstance("AES").generateKey();
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        aes.init(Cipher.ENCRYPT_MODE, aesKey);
        String data = Base64.encodeToString(aes.doFinal(json.getBytes("UTF-8")), Base64.NO_WRAP);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 512-bit key fits the Base64 AES key, at most 44 characters, within one PKCS#1 block of
        // 53 bytes.
        generator.initialize(512);
        KeyPair otherKey = generator.generateKeyPair();
        Cipher rsa = Cipher.getInstance("RSA");
        // The private key encrypts, so the checker needs the matching public key to recover the
        // AES key.
        rsa.init(Cipher.ENCRYPT_MODE, otherKey.getPrivate());
        String key = Base64.encodeToString(rsa.doFinal(Base64.encode(aesKey.getEncoded(), Base64.NO_WRAP)), Base64.NO_WRAP);
        String licence = Base64.encodeToString((data + "|" + key).getBytes("UTF-8"), Base64.NO_WRAP);

        assertEquals(0, new LicenceChecker().checkLicence(licence, APP, null));
    }

    @Test
    public void licenceWithoutItsTwoPartsAnswers0() {
        // With no "|" in it, the decoded text cannot be split into its data and key parts.
        String licence = Base64.encodeToString("only-one-part".getBytes(), Base64.NO_WRAP);
        assertEquals(0, new LicenceChecker().checkLicence(licence, APP, null));
    }
}
