/*
 * Tests whether a string is already percent-encoded, using two static lookup tables that are
 * filled once at class load.
 */
package com.valdanor.pinduoduo.event.encode;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.BitSet;

public class EncodedValidator {

    /**
     * Holds the characters allowed anywhere in an encoded value: ASCII letters, digits, space and
     * - _ . * + %. This block adds the lowercase letters and the next block adds the rest.
     */
    static BitSet safeChars = new BitSet(256);

    static {
        //小写字母
        for (int i = 'a'; i <= 'z'; ++i) {
            safeChars.set(i);
        }
    }

    /**
     * Holds the characters accepted after '%': digits and uppercase A-F only, so a lowercase
     * escape such as "%2f" counts as malformed.
     */
    static BitSet hexChars = new BitSet(256);

    static {
        //大写字母
        for (int i = 'A'; i <= 'Z'; ++i) {
            safeChars.set(i);
            if (i <= 'F') {
                hexChars.set(i);
            }
        }
        //数字0-9
        for (int i = '0'; i <= '9'; ++i) {
            safeChars.set(i);
            hexChars.set(i);
        }
        //保留字符
        safeChars.set(' ');
        safeChars.set('-');
        safeChars.set('_');
        safeChars.set('.');
        safeChars.set('*');
        safeChars.set('+');
        safeChars.set('%');
    }

    /**
     * Returns true only when every character is non-whitespace and in safeChars, at least one '%'
     * is followed by two hex characters, and no '%' lacks them. Examples: "%2F" is true; "a+b" is
     * false because nothing is escaped; "50%" is false because the trailing '%' is malformed. Any
     * character above 255 falls outside the BitSet and gives false.
     */
    public static final boolean isEncoded(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        boolean hasEncoded = false;
        boolean malFormat = false;
        char[] chars = SafeCollections.toCharArray(value);
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(SafeCollections.charAt(chars, i))) {
                return false;
            }
            if (!safeChars.get(SafeCollections.charAt(chars, i))) {
                return false;
            }
            char c = SafeCollections.charAt(chars, i);
            if (SafeCollections.charAt(chars, i) == '%') {
                // A '%' needs two characters after it; a '%' in either of the last two positions
                // is malformed.
                if (i < chars.length - 2) {
                    if (!hexChars.get(SafeCollections.charAt(chars, i + 1)) || !hexChars.get(SafeCollections.charAt(chars, i + 2))) {
                        malFormat = true;
                        continue;
                    }
                    hasEncoded = true;
                } else {
                    malFormat = true;
                }
            }
        }
        if (malFormat) {
            return false;
        } else return hasEncoded;
    }

}
