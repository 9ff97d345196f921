package com.valdanor.pinduoduo.apm.common.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Build UUIDs of loaded .so files, by so name, kept for native stack symbolization. The map lives
 * in memory and is persisted to the APM preferences by flush().
 */
public class SoUuidUtil {
    private static final String TAG = "Papm.SoUuidUtil";
    private static final String KEY_SO_UUID = "so_uuid_map";
    private static final String KEY_SO_PATH = "so_path_map";

    private static final Map<String, String> uuids = new ConcurrentHashMap<>();
    private static final Map<String, String> paths = new ConcurrentHashMap<>();

    public static final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    /**
     * A null or empty uuid drops the entry, as for a library that failed to load.
     */
    public static void putSoUuid(String soName, String uuid) {
        if (TextUtils.isEmpty(soName)) {
            return;
        }
        if (TextUtils.isEmpty(uuid)) {
            uuids.remove(soName);
        } else {
            uuids.put(soName, uuid);
        }
    }

    public static void recordSoUuid(String path, String soName, String uuid) {
        putSoUuid(soName, uuid);
        if (!TextUtils.isEmpty(soName) && !TextUtils.isEmpty(path)) {
            paths.put(soName, path);
        }
    }

    /**
     * Loads the persisted map, keeping entries already recorded in this process.
     */
    public static void cacheApkSoUuidMap() {
        SharedPreferences prefs = ApmContext.getInstance().getDefaultPreferences();
        merge(prefs.getString(KEY_SO_UUID, null), uuids);
        merge(prefs.getString(KEY_SO_PATH, null), paths);
    }

    public static void flush() {
        ApmContext.getInstance().getDefaultPreferences().edit()
                .putString(KEY_SO_UUID, new JSONObject(uuids).toString())
                .putString(KEY_SO_PATH, new JSONObject(paths).toString())
                .apply();
    }

    private static void merge(String json, Map<String, String> target) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!target.containsKey(key)) {
                    target.put(key, object.optString(key));
                }
            }
        } catch (Exception e) {
            ApmLogger.warn(TAG, "load so uuid map error.", e);
        }
    }
}
