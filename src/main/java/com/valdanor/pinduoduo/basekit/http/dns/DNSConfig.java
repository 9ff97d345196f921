package com.valdanor.pinduoduo.basekit.http.dns;

import android.text.TextUtils;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.http.gmonitor.JsonHelper;

/**
 * Reads the HttpDNS settings (DnsConfigInfo as JSON) from config key Network.httpdns_config and
 * follows its changes. Without a valid value the defaults apply, which have no query url.
 */
public class DNSConfig {
    static final String CONFIG_KEY = "Network.httpdns_config";
    private static final String TAG = "DNSConfig";

    private volatile DnsConfigInfo info;

    public DNSConfig() {
        info = parse(ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY, ""));
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (CONFIG_KEY.equals(key)) {
                    info = parse(newValue);
                }
            }
        });
    }

    public DnsConfigInfo getInfo() {
        return info;
    }

    private static DnsConfigInfo parse(String json) {
        DnsConfigInfo parsed = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                parsed = JsonHelper.getGson().fromJson(json, DnsConfigInfo.class);
            } catch (Exception e) {
                Logger2.error(TAG, "parse %s error: %s", CONFIG_KEY, e.getMessage());
            }
        }
        return parsed != null ? parsed : new DnsConfigInfo();
    }
}
