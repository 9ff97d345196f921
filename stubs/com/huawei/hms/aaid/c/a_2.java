// Stand-in for the phone maker's mobile-services instance-id SDK (obfuscated name), which no
// registry serves: b(context) starts it. Those services are not on this device, so it only logs.
package com.huawei.hms.aaid.c;

import android.content.Context;
import android.util.Log;

public class a_2 {
    public static void b(Context context) {
        Log.i("HmsInstanceId", "mobile services not available");
    }
}
