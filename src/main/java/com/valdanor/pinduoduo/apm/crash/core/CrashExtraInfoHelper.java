package com.valdanor.pinduoduo.apm.crash.core;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Extra info a process records about itself, kept on disk by pid so that the report of how that
 * process exited, made by a later launch, can carry it.
 */
public class CrashExtraInfoHelper {
    private static final String TAG = "Papm.CrashExtraInfo";
    private static final int MAX_FILES = 10;

    private static File getDir() {
        return new File(CrashReporter.getCrashDir(), "extra");
    }

    /**
     * Writes the map for the given pid and drops the oldest files beyond the last ten.
     */
    static void saveExtraInfo(String pid, Map<String, String> extraInfo) {
        if (TextUtils.isEmpty(pid) || extraInfo == null) {
            return;
        }
        File dir = getDir();
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        FileUtils.writeStringToFile(new JSONObject(extraInfo).toString(), new File(dir, pid));
        File[] files = dir.listFiles();
        if (files != null && files.length > MAX_FILES) {
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < files.length - MAX_FILES; i++) {
                FileUtils.deleteFile(files[i]);
            }
        }
    }

    /**
     * The map saved by the process with this pid, or null when there is none.
     */
    public static Map<String, String> getExtraInfoByPid(String pid) {
        File file = new File(getDir(), pid);
        if (TextUtils.isEmpty(pid) || !file.exists()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(FileUtils.readStringFromFile(file.getAbsolutePath()));
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
            return map;
        } catch (Exception e) {
            ApmLogger.warn(TAG, "read extra info error, pid: " + pid, e);
            return null;
        }
    }
}
