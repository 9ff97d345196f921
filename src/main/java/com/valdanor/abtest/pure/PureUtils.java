/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters, using
 * the platform default charset. Empty or null input and any digest failure both return an empty
 * string, so callers check for emptiness instead of catching exceptions.
 */
package com.valdanor.abtest.pure;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;

import java.security.MessageDigest;

public class PureUtils {

    /**
     * md5
     */
    public static String md5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        } else {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
                String md5 = "";
                for (byte aDigest : digest) {
                    // Masking with 255 turns a negative byte such as -1 into 255, printed as "ff"
                    // and not as a sign-extended int; a value like 0x0A gives "a" and is padded to
                    // "0a" below.
                    String hex = Integer.toHexString(aDigest & 255);
                    if (hex.length() == 1) {
                        hex = '0' + hex;
                    }
                    md5 += hex;
                }
                return md5;
            } catch (Exception e) {
                Logger.e("AbTestPure.PureUtils", "md5 exception", e);
                return "";
            }
        }
    }
}
