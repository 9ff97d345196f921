/*
 * Fetches an RSA public key from the server and encrypts strings with it. fetchPublicKey requests
 * the key from an endpoint and hands the Base64 string, or null on failure, to the callback. That
 * string can then be passed to encryptByPublicKey, which decodes it as an X.509 key and returns
 * the Base64 of the PKCS#1-padded ciphertext.
 */
package com.valdanor.foundation.basekit.utils;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;

public class RsaPasswordUtil {

    public static PublicKey parsePublicKey(String publicKey) throws Exception {
        // Expects the Base64 of a DER X.509 SubjectPublicKeyInfo; malformed Base64 or key bytes
        // make this throw.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    public static String encryptByPublicKey(String content, String publicKey) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey pk = parsePublicKey(publicKey);
            cipher.init(Cipher.ENCRYPT_MODE, pk);

            // Content is encoded as UTF-8, and one PKCS#1 v1.5 block holds at most the key size in
            // bytes minus 11, e.g. 245 bytes for a 2048-bit key; longer input throws.
            // Base64.DEFAULT wraps the output at 76 characters and ends it with a newline.
            byte[] result = cipher.doFinal(content.getBytes("UTF-8"));
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Throwable e) {
            throw e;
        }
    }

    public static void fetchPublicKey(final Consumer2<String> callback) {
        HttpUtils.getWithParams("/sixers/api/user/getPasswordPublicKey", null,
                new HashMap<String, String>(), new ParsedCallback<JsonObject>() {
            @Override
            public void onResult(int code, JsonObject json) {
                PLog.e("login_check", "  get key onResponse");
                // The result field is read only when the success field reads true; otherwise
                // control falls through to the null notification below.
                if (NullUnboxGuard.unboxBoolean(Safe.CollectionOptional.of(json)
                        .map(j -> getSuccessField(j))
                        .map(JsonElement::getAsBoolean)
                        .getValue())) {
                    final String publickey = Safe.CollectionOptional
                            .of(json)
                            .map(j -> getResultField(j))
                            .map(JsonElement::getAsString)
                            .getValue();
                    // Returning here skips the null notification. If the callback throws, the
                    // exception is printed and the callback is then called again with null.
                    try {
                        Safe.ifPresent(callback, value -> notifyValue(publickey, value));
                        PLog.e("login_check", "  get key success");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Safe.ifPresent(callback, value -> notifyNull(value));
            }

            private JsonElement getSuccessField(JsonObject j) {
                return j.get("success");
            }

            private JsonElement getResultField(JsonObject j) {
                return j.get("result");
            }

            private void notifyValue(String publickey, Consumer2 value) {
                value.accept(publickey);
            }

            private void notifyNull(Consumer2 value) {
                value.accept(null);
            }

            private void notifyNullOnError(Consumer2 value) {
                value.accept(null);
            }

            // The callback gets null here as well, so callers see null for both the
            // unsuccessful-response path and this one.
            @Override
            public void onRawResult(int code, String rawResult) {
                Safe.ifPresent(callback, value -> notifyNullOnError(value));
                PLog.e("login_check", "  get key error " + code);
            }
        });
    }

}
