package com.media.tronplayer.net;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.core.config.ConfigServiceProxy;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the media player's DNS helper, which no registry serves. IPv6 stays off for the
 * player; host lists are read from the app's remote config.
 */
public class PlayerDNSProxy {

    public static boolean isEnableIPV6() {
        return false;
    }

    /**
     * Whether the url's host is in the list stored under listKey of the JSON config configKey.
     */
    public static boolean isHostHit(String url, String configKey, String listKey) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String config = ConfigServiceProxy.getInstance().getConfiguration("player_base." + configKey, "");
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(config)) {
            return false;
        }
        try {
            JSONArray hosts = new JSONObject(config).optJSONArray(listKey);
            for (int i = 0; hosts != null && i < hosts.length(); i++) {
                if (host.equals(hosts.optString(i))) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }
}
