package com.valdanor.pinduoduo.basekit.http.dns.debug;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Fixed addresses for local debugging, only in debuggable builds: config key
 * Network.debug_dns_hosts holds {"host": ["ip", ...]}.
 */
public class DebugDnsManager {
    private static final String TAG = "DebugDnsManager";
    private static final String CONFIG_KEY = "Network.debug_dns_hosts";
    private static final DebugDnsManager INSTANCE = new DebugDnsManager();

    public static DebugDnsManager getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        Context context = PddActivityThread.getApplication();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && !TextUtils.isEmpty(getConfig());
    }

    /**
     * The debug addresses of host, or null when it has none.
     */
    public List<InetAddress> getDebugIps(String host) {
        try {
            JSONArray array = new JSONObject(getConfig()).optJSONArray(host);
            if (array == null) {
                return null;
            }
            List<InetAddress> ips = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                ips.add(InetAddress.getByName(array.getString(i)));
            }
            return ips;
        } catch (Exception e) {
            Logger2.error(TAG, "getDebugIps %s error: %s", host, e.getMessage());
            return null;
        }
    }

    private static String getConfig() {
        return ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY, "");
    }
}
