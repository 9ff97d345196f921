package com.valdanor.pinduoduo.apm.crash.core;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Turns throwables and crash beans into the text and JSON that crash reports carry.
 */
public class CrashUtils {
    private static final String TAG = "Papm.CrashUtils";

    /**
     * The full stack trace with causes, as printStackTrace writes it.
     */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * One entry for the crashed thread: its name, id and stack lines.
     */
    public static JSONArray parseThreadBases(String stacks, long threadId, String threadName) {
        JSONArray threadBases = new JSONArray();
        try {
            JSONObject thread = new JSONObject();
            thread.put("threadName", threadName);
            thread.put("threadId", threadId);
            thread.put("crashed", true);
            JSONArray frames = new JSONArray();
            if (!TextUtils.isEmpty(stacks)) {
                for (String line : stacks.split("\n")) {
                    String frame = line.trim();
                    if (!frame.isEmpty()) {
                        frames.put(frame);
                    }
                }
            }
            thread.put("stack", frames);
            threadBases.put(thread);
        } catch (Exception e) {
            ApmLogger.warn(TAG, "parseThreadBases error.", e);
        }
        return threadBases;
    }

    /**
     * The upload body of a crash: {"type": "CRASH", "content": {...bean, "appBase": {...}}}.
     * Returns null for a null bean or when building fails.
     */
    public static JSONObject buildCrashJson(String tag, ExceptionBean bean) {
        if (bean == null) {
            return null;
        }
        try {
            ApmEnvironment environment = ApmContext.getInstance().getEnvironment();
            JSONObject otherData = new JSONObject();
            Map<String, String> extraInfo = bean.getExtraInfo();
            if (extraInfo != null) {
                for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                    otherData.put(entry.getKey(), entry.getValue());
                }
            }
            if (environment != null) {
                otherData.put("ua", environment.getUserAgent());
            }

            JSONObject appBase = new JSONObject();
            appBase.put("appVersion", bean.getAppVersion());
            appBase.put("detailVersionCode", bean.getDetailVersionCode());
            appBase.put("internalNo", bean.getInternalNo());
            appBase.put("processName", bean.getCrashProcessName());
            appBase.put("channel", bean.getChannel());
            appBase.put("subType", bean.getSubType());
            appBase.put("userId", bean.getUserId());
            appBase.put("isAppStartByUser", bean.isAppStartByUser());
            appBase.put("userActionSign", bean.getUserActionSign());
            appBase.put("isAppForeground", bean.isAppForeground());
            appBase.put("totalMemory", bean.getTotalMemory());
            appBase.put("osVersion", Build.VERSION.RELEASE);
            appBase.put("model", Build.MODEL);
            if (environment != null) {
                appBase.put("appId", environment.getAppId());
                appBase.put("deviceId", environment.getDeviceId());
            }
            appBase.put("otherData", otherData);

            JSONObject content = new JSONObject();
            content.put("id", bean.getId());
            content.put("tag", tag);
            content.put("crashType", bean.getCrashType());
            content.put("exceptionName", bean.getExceptionName());
            content.put("exceptionInfo", bean.getExceptionInfo());
            content.put("crashStacks", bean.getCrashStacks());
            content.put("crashThreadName", bean.getCrashThreadName());
            content.put("crashThreadId", bean.getCrashThreadId());
            content.put("crashTime", bean.getCrashTime());
            content.put("liveTime", bean.getLiveTime());
            content.put("pid", bean.getPid());
            content.put("threadBases", bean.getThreadBases());
            content.put("appBase", appBase);

            JSONObject json = new JSONObject();
            json.put("type", "CRASH");
            json.put("content", content);
            return json;
        } catch (Exception e) {
            ApmLogger.warn(TAG, "buildCrashJson error.", e);
            return null;
        }
    }
}
