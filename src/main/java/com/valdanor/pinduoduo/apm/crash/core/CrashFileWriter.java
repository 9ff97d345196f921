package com.valdanor.pinduoduo.apm.crash.core;

import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * Keeps crash reports on disk until their upload succeeds: one file per report, named by the
 * report id.
 */
public class CrashFileWriter {
    static final String SUFFIX = ".crash";

    /**
     * Returns the file path, or null when the report could not be written.
     */
    public static String writeToFile(JSONObject json, String dir) {
        if (json == null || dir == null) {
            return null;
        }
        JSONObject content = json.optJSONObject("content");
        String id = content == null ? null : content.optString("id", null);
        if (id == null || id.isEmpty()) {
            id = String.valueOf(System.currentTimeMillis());
        }
        File file = new File(dir, id + SUFFIX);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            ApmLogger.warn("Papm.CrashFileWriter", "mkdirs failed: " + parent);
            return null;
        }
        return FileUtils.writeStringToFile(json.toString(), file) ? file.getAbsolutePath() : null;
    }
}
