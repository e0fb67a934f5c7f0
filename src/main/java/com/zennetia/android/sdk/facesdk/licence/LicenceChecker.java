/*
 * Validates a licence string by unwrapping it in two layers. The Base64 text is split on '|' into
 * an AES-encrypted payload and an RSA-encrypted AES key. The key is recovered with an embedded RSA
 * public key, and the payload is then decrypted to JSON. The JSON fields fill licenceCheck, after
 * which the appId is matched against the package name or SDK id and the expiry date is compared
 * with now.
 */
package com.zennetia.android.sdk.facesdk.licence;

import android.util.Base64;

import com.zennetia.android.sdk.scanid.Licence.SDKLicence;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LicenceChecker {
    /**
     * Holds the last licence whose JSON parsed; it stays set when the appId or date check then
     * returns 0 or 2, and a later call that fails earlier does not reset it.
     */
    public SDKLicence licenceCheck = null;
    private static final String TAG = "p";

    /**
     * Returns 1 for a valid licence, 2 for an expired one and 0 for an invalid one.
     * The licence is Base64 of "encrypted data|encrypted AES key".
     */
    public final int checkLicence(String licence, String appPackageName, String sdkAppId) {
        String encodedLicence = licence;
        String appIdForApp = appPackageName;
        String appIdForSdk = sdkAppId;
        boolean matches = true;

        String decryptedJson;
        try {
            byte[] decLKey = Base64.decode(encodedLicence, 0);
            // A licence with no '|' gives a single element, so reading index 1 throws and the
            // method returns 0.
            String[] splittedAll = new String(decLKey).split("\\|");
            String encData = splittedAll[0];
            String encAESKeyB = splittedAll[1];
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAK9rGiYMOwlbnY7tLP/Ouq1STQPcIdaCcdU4gnX9e282riPEnT5lJLa7Zwrb4n83R/329xCJM4MIUn4j8aU6d0UCAwEAAQ==".getBytes("UTF-8"), Base64.DEFAULT)));
            StringBuilder publicKeyInfo = new StringBuilder();
            publicKeyInfo.append("publicKeyEncoded: ");
            publicKeyInfo.append(publicKey.getFormat());
            publicKeyInfo.append(", ");
            publicKeyInfo.append(publicKey.getAlgorithm());
            StringBuilder publicKeyText = new StringBuilder();
            publicKeyText.append("publicKey: ");
            publicKeyText.append(new String(publicKey.getEncoded()));
            byte[] decodedAESKeyB = Base64.decode(encAESKeyB.getBytes("UTF-8"), 0);
            StringBuilder aesKeyLength = new StringBuilder();
            aesKeyLength.append("decodedAESKeyB: ");
            aesKeyLength.append(decodedAESKeyB.length);
            StringBuilder aesKeyText = new StringBuilder();
            aesKeyText.append("decodedAESKeyB: ");
            aesKeyText.append(new String(decodedAESKeyB));

            // decryptRsa returns null on failure, so reading its length below throws and the
            // method returns 0.
            byte[] decAESKeyB = RsaDecryptor.decryptRsa(publicKey, decodedAESKeyB);
            StringBuilder decAesKeyLength = new StringBuilder();
            decAesKeyLength.append("decAESKeyB: ");
            decAesKeyLength.append(decAESKeyB.length);
            // The RSA-decrypted bytes are themselves Base64 text of the raw AES key.
            byte[] decAESKey = Base64.decode(decAESKeyB, 0);
            SecretKey secretKey = new SecretKeySpec(decAESKey, "AES");
            StringBuilder aesKeyInfo = new StringBuilder();
            aesKeyInfo.append("decAESKey: ");
            aesKeyInfo.append(Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT));
            // A null from decryptAes makes the String constructor throw, which also ends in the
            // catch below.
            decryptedJson = new String(AesDecryptor.decryptAes(secretKey, Base64.decode(encData, Base64.DEFAULT)));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        try {
            JSONObject json = new JSONObject(decryptedJson);
            String sdkName = json.getString("sdkName");
            String type = json.getString("type");
            String appId = json.getString("appId");
            String expiryDate = json.getString("expiryDate");
            int modulesIntVal = json.getInt("transactional");
            String apiBaseURL = json.getString("apiBaseURL");
            String apiKey = json.getString("apiKey");
            String apiSec = json.getString("apiSec");

            this.licenceCheck = new SDKLicence(sdkName, type, appId, expiryDate, modulesIntVal, apiBaseURL, apiKey, apiSec);

            // Passes when type is APP and appId equals the package name, or when type is SDK,
            // sdkAppId is non-null and appId equals it; any other type fails.
            if (!(type.equals("APP") && appId.equals(appIdForApp)) && !(type.equals("SDK") && appIdForSdk != null && appId.equals(appIdForSdk))) {
                matches = false;
            }
            if (!matches) {
                return 0;
            }
            // The date parses to local midnight at the start of that day, so a licence returns 1
            // only before its expiry day begins and 2 from then on.
            if (new Date().before(new SimpleDateFormat("yyyy-MM-dd").parse(expiryDate))) {
                return 1;
            }
            return 2;
        } catch (Exception ignored) {
            return 0;
        }
    }
}
