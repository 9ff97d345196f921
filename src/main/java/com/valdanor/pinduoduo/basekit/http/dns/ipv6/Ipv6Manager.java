package com.valdanor.pinduoduo.basekit.http.dns.ipv6;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether IPv6 addresses may be used, as last pushed by the server (IPV6PushHandler); on until
 * a push turns it off. Kept across launches.
 */
public class Ipv6Manager {
    private static final String PREFS = "ipv6_manager";
    private static final String KEY_ENABLED = "ipv6_enabled";
    private static final Ipv6Manager INSTANCE = new Ipv6Manager();

    private volatile Boolean enabled;

    public static Ipv6Manager getInstance() {
        return INSTANCE;
    }

    public boolean isIpv6Enabled() {
        if (enabled == null) {
            SharedPreferences prefs = getPrefs();
            enabled = prefs == null || prefs.getBoolean(KEY_ENABLED, true);
        }
        return enabled;
    }

    public void setIpv6Enabled(boolean enable) {
        enabled = enable;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_ENABLED, enable).apply();
        }
    }

    private static SharedPreferences getPrefs() {
        Context context = PddActivityThread.getApplication();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
