package com.valdanor.pinduoduo.apm.common.utils;

import android.os.Build;

import com.valdanor.pinduoduo.apm.caton.listener.CatonReporter;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.interfaces.Listener;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;
import com.valdanor.pinduoduo.apm.common.protocol.ApmReportInfo;
import com.valdanor.pinduoduo.apm.common.upload.ReportUploader;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Lag reports: built as JSON, kept as files under the APM directory until uploaded, and uploaded
 * through the report uploader.
 */
public class ReportUtils2 {
    private static final String TAG = "Papm.ReportUtils";
    private static final String SUFFIX = ".json";

    private static File getReportDir() {
        return new File(ApmContext.getInstance().getPapmDirectory(), "caton");
    }

    /**
     * {"type": "CATON", "content": {id, lag fields, "appBase": {...}}}; null when building fails.
     * The listeners are those told of the lag; their count goes with the report.
     */
    public static JSONObject buildReportJson(ApmReportInfo info, Set<CatonReporter> listeners) {
        try {
            ApmEnvironment environment = ApmContext.getInstance().getEnvironment();
            JSONObject otherData = new JSONObject();
            Map<String, String> extraInfo = info.getExtraInfo();
            if (extraInfo != null) {
                for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                    otherData.put(entry.getKey(), entry.getValue());
                }
            }
            for (Map.Entry<String, String> entry : ApmContext.getInstance().getCommonOtherData().entrySet()) {
                otherData.put(entry.getKey(), entry.getValue());
            }
            otherData.put("ua", environment.getUserAgent());

            JSONObject appBase = new JSONObject();
            appBase.put("appId", environment.getAppId());
            appBase.put("appVersion", environment.getAppVersion());
            appBase.put("internalNo", ApmProtocolConfig.getInstance().getInternalNo());
            appBase.put("processName", ApmContext.getInstance().getProcessName());
            appBase.put("deviceId", environment.getDeviceId());
            appBase.put("osVersion", Build.VERSION.RELEASE);
            appBase.put("model", environment.getDeviceModel());
            appBase.put("otherData", otherData);

            JSONObject content = new JSONObject();
            content.put("id", UUID.randomUUID().toString().replace("-", ""));
            content.put("catonType", info.getCatonType());
            content.put("costTime", info.getCostTime());
            content.put("reportTime", info.getTimestamp());
            content.put("stackTrace", info.getStackTrace());
            content.put("threadName", info.getThreadName());
            content.put("threadId", info.getThreadId());
            content.put("pageUrl", info.getPageUrl());
            content.put("className", info.getClassName());
            content.put("listenerCount", listeners == null ? 0 : listeners.size());
            content.put("appBase", appBase);

            JSONObject json = new JSONObject();
            json.put("type", "CATON");
            json.put("content", content);
            return json;
        } catch (Exception e) {
            ApmLogger.warn(TAG, "buildReportJson error.", e);
            return null;
        }
    }

    /**
     * Returns the file path, or null when it could not be written.
     */
    public static String saveReport(String json) {
        File dir = getReportDir();
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, UUID.randomUUID().toString().replace("-", "") + SUFFIX);
        return FileUtils.writeStringToFile(json, file) ? file.getAbsolutePath() : null;
    }

    /**
     * The file is deleted once the upload succeeds and kept for a later try otherwise.
     */
    public static void uploadReport(JSONObject json, final String filePath) {
        ReportUploader.quickReport(json, new Listener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                ApmLogger.debug(TAG, "upload report failed: " + errorCode + ", file: " + filePath);
            }

            @Override
            public void onComplete() {
                if (filePath != null) {
                    FileUtils.deleteFile(new File(filePath));
                }
            }
        }, ApmContext.getInstance().getAppInfoProvider().getUploadOption());
    }

    /**
     * Uploads the reports left by earlier runs.
     */
    public static void processPendingReports() {
        File[] files = getReportDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.getName().endsWith(SUFFIX)) {
                continue;
            }
            try {
                uploadReport(new JSONObject(FileUtils.readStringFromFile(file.getAbsolutePath())), file.getAbsolutePath());
            } catch (Exception e) {
                ApmLogger.warn(TAG, "bad report file, delete: " + file, e);
                FileUtils.deleteFile(file);
            }
        }
    }
}
