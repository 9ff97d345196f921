/*
 * Wraps an optional IVitaSecurity provider to report its key version and cipher mode and to turn
 * key-version strings into decrypted keys, caching results per instance.
 */
package com.valdanor.pinduoduo.vita.patch.inner;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import securekey.VitaSecureKeyHolder;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.IVitaSecurity;
import com.valdanor.pinduoduo.vita.patch.error.DecryptException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VitaCipher {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CipherLevel {
    }

    private final IVitaSecurity security;

    /**
     * Cached once a provider call succeeds; it stays null after an Error, so the next call
     * retries.
     */
    private String cipherVersion = null;

    private final ArrayMap<String, byte[]> keyCache = new ArrayMap<>();

    public VitaCipher(IVitaSecurity security) {
        this.security = security;
    }

    public String getCipherVersion() {

        if (null == security) {
            return null;
        }

        try {
            if (cipherVersion == null) {
                cipherVersion = String.valueOf(security.getVitaKeyVersion());
            }
        } catch (Error e) {
            Logger2.error("Vita.VitaCipher", "[VitaCipher] getCipherVersion: %s", e.getMessage());
        }

        return cipherVersion;
    }

    public int getCipherMode() {
        boolean enable = security != null;
        Logger2.info("Vita.VitaCipher", "enableCipher: %b", enable);

        // 1 when a security provider is present, 0 otherwise; nothing else about the provider is
        // checked.
        return !enable ? 0 : 1;
    }

    /**
     * Only levels 1 and 2 are valid; 0 and every other value return false.
     */
    public static boolean isValidCipherLevel(@CipherLevel int level) {
        return 1 == level || 2 == level;
    }

    public byte[] acquireSecureKey(String keyVersion) throws DecryptException {

        if (null == security) {
            return null;
        }

        if (TextUtils.isEmpty(keyVersion)) {
            return null;
        }

        // Cached by the raw keyVersion string, so parsing and decryption run once per distinct
        // string.
        if (keyCache.containsKey(keyVersion)) {
            Logger2.info("Vita.VitaCipher", "acquireRealSecureKey from cache");
            return keyCache.get(keyVersion);
        }

        VitaSecureKeyHolder holder = VitaSecureKeyHolder.parse(keyVersion);

        if (holder != null) {
            try {
                byte[] realKey = security.decryptVitaSecureKey(holder.getSecureKey());
                // Null or empty results are returned but not cached, so the next request with that
                // version decrypts again.
                if (realKey != null && realKey.length > 0) {
                    keyCache.put(keyVersion, realKey);
                }

                return realKey;
            } catch (Error e) {
                // An Error thrown by the provider is turned into the checked DecryptException,
                // keeping only its message.
                throw new DecryptException(e.getMessage());
            }
        }

        // Reached when the version string does not parse into a holder.
        return null;
    }

}
