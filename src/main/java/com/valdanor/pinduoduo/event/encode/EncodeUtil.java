/*
 * URL-encodes a value as UTF-8 unless EncodedValidator judges it already percent-encoded. An
 * already-encoded value is logged, reported to EventErrorReporter and returned unchanged, so it is
 * never encoded twice.
 */
package com.valdanor.pinduoduo.event.encode;

import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.event.error.EventErrorReporter;
import com.valdanor.pinduoduo.event.log.EventLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class EncodeUtil {

    /**
     * Null becomes an empty string. Example: "a b" contains whitespace, so it is encoded to "a+b";
     * "a%20b" passes validation, so it is returned as is and reported under code 126.
     */
    public static String encode(String src) {
        if (src == null) {
            return "";
        }
        try {
            if (!EncodedValidator.isEncoded(src)) {
                return URLEncoder.encode(src, "UTF-8");
            } else {
                EventLogger.log("Track.EncodeUtil", "get encoded value %s", src);
                Map<String, String> values = new HashMap<>();
                SafeCollections.put(values, "value", src);
                // 值已编码，上报该情况
                EventErrorReporter.report(126, values);
                return src;
            }
        } catch (UnsupportedEncodingException e) {
            EventLogger.log("Track.EncodeUtil", "UnsupportedEncodingException e:%s", Log.getStackTraceString(e));
            // This fallback uses the charset-less URLEncoder.encode, which applies the platform
            // default encoding, and keeps the same already-encoded check.
            return !EncodedValidator.isEncoded(src) ? URLEncoder.encode(src) : src;
        } catch (IllegalArgumentException e) {
            EventLogger.log("Track.EncodeUtil", "IllegalArgumentException e:%s", Log.getStackTraceString(e));
            return URLEncoder.encode(src);
        }
    }
}
