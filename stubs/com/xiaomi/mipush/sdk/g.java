// Stand-in for the phone maker's push SDK logger holder (obfuscated name), which no registry
// serves: a(context, logger) installs the logger the SDK writes to.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.a.a.a.a_2;

public class g {
    private static volatile a_2 logger;

    public static void a(Context context, a_2 newLogger) {
        logger = newLogger;
    }

    static void log(String content) {
        a_2 current = logger;
        if (current != null) {
            current.a(content);
        }
    }
}
