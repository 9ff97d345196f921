package com.valdanor.basiccomponent.titan;

import android.text.TextUtils;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Longest time, in ms, native may hold a wake lock per scene, from the remote config
 * titan.wakelock_max_time as a JSON object of scene to ms. Scenes not listed use native's default.
 */
public class WakelockConfig {
    private static final String TAG = "Titan.WakelockConfig";
    private static final String CONFIG_KEY = "titan.wakelock_max_time";

    public static HashMap<String, Integer> getWakelockMaxtimeMap() {
        HashMap<String, Integer> result = new HashMap<>();
        String config = ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY, "");
        if (TextUtils.isEmpty(config)) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(config);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                int value = jsonObject.optInt(key, -1);
                if (value > 0) {
                    result.put(key, value);
                }
            }
        } catch (Exception e) {
            Logger2.e(TAG, "parse %s error:%s", config, e.toString());
        }
        return result;
    }
}
