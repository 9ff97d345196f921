package com.valdanor.pinduoduo.secure;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

/**
 * JNI bridge of the app's security library. The native library is not part of this tree;
 * SecureInitTask loads it through PddSoLoader where it is present.
 */
public class SecureNative {

    public static native String generateToken(Context context, long timeMillis);

    public static native String generateSecureData(Context context, Map<String, String> params);

    public static native String generateExtraData(Context context, Map<String, String> params);

    /**
     * Whether the natives are bound: Java can only tell by calling one of them.
     */
    public static boolean isLibraryLoaded() {
        try {
            generateExtraData(null, Collections.<String, String>emptyMap());
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
