/*
 * Returns the part of a path before its first "?", or the path unchanged when it has none, and ""
 * for null or empty input; for example, "a/b?x=1" gives "a/b".
 */
package com.valdanor.foundation.uikit;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

public class UrlUtils2 {
    public UrlUtils2() {
    }

    public static String stripQueryString(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        } else {
            return path.contains("?") ? SafeIndexUtils.safeSubstringRange(path, 0, path.indexOf("?")) : path;
        }
    }

}
