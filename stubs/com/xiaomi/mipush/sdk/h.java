// Stand-in for the phone maker's push SDK client (obfuscated name), which no registry serves:
// a(context, appId, appKey) registers, l(context) returns the registration id. There is no push
// service here, so registration never completes and the id stays null.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class h {
    public static void a(Context context, String appId, String appKey) {
        g.log("registerPush appId=" + appId + ": push service not available");
    }

    public static String l(Context context) {
        return null;
    }
}
