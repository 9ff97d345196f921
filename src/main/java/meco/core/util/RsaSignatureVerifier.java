package meco.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import meco.logger.MLog;

/**
 * Opens a signature made with the component publisher's private key, using its public key.
 */
public class RsaSignatureVerifier {

    /**
     * The signed text, or null when the signature doesn't open with the key.
     */
    public static String decrypt(byte[] signature, String base64PublicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(signature), StandardCharsets.UTF_8);
        } catch (Exception e) {
            MLog.w("Meco.RsaSignatureVerifier", "decrypt: ", e);
            return null;
        }
    }
}
