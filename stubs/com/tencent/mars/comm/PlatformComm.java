package com.tencent.mars.comm;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the Mars platform bridge, which no registry serves and whose other side is native
 * code. It keeps the context and handler that the long-link logic hands it, and carries WifiInfo.
 */
public class PlatformComm {

    static Context context;
    static Handler handler;

    public static void init(Context ctx, Handler h) {
        context = ctx;
        handler = h;
    }

    public static class WifiInfo {
        public String ssid;
        public String bssid;
        public int rssi;
        public int networkId;
    }
}
