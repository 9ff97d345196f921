package com.valdanor.pinduoduo.aop_defensor;

import android.net.Uri;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class SafeUri {

    public static String getQueryParameter(Uri uri, String key) {
        return SafeCollections.getQueryParameter(uri, key);
    }
}
