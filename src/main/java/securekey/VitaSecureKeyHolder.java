package securekey;

import android.util.Base64;

/**
 * The encrypted secure key named by a component's key version. The key version carries the key
 * Base64-encoded; the key itself is decrypted by IVitaSecurity.
 */
public class VitaSecureKeyHolder {
    private final byte[] secureKey;

    private VitaSecureKeyHolder(byte[] secureKey) {
        this.secureKey = secureKey;
    }

    /**
     * Returns null when the key version holds no key.
     */
    public static VitaSecureKeyHolder parse(String keyVersion) {
        try {
            byte[] key = Base64.decode(keyVersion, Base64.NO_WRAP);
            return key.length == 0 ? null : new VitaSecureKeyHolder(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public byte[] getSecureKey() {
        return secureKey;
    }
}
