/*
 * Holds the details collected for one crash, from identity and thread data to memory, storage,
 * logs and user state, as a Serializable bean filled through setters and read through getters. The
 * two thread lists arrive as JSONArray but are stored as JSON text so the bean stays serializable,
 * and each of their getters parses a fresh array on every call. toString prints only the identity,
 * stack, thread, timing, version and state fields.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Because the bean is Serializable, each field must be serializable too: primitives and Strings
 * are, while the Map field depends on the instance it is given.
 */
public class ExceptionBean implements Serializable {

    /**
     * 异常 id
     */
    private String id;

    private int crashType;

    private String appVersion;

    private String exceptionName;

    private String exceptionInfo;

    private String crashStacks;

    private String crashProcessName;

    private String crashThreadName;

    private long crashThreadId;

    private long crashTime;

    private long liveTime;

    private String internalNo;

    private String detailVersionCode;

    /**
     * Serializing the bean fails with NotSerializableException if the Map given to setExtraInfo is
     * not Serializable.
     */
    private Map<String, String> extraInfo;

    private boolean isAppStartByUser;

    private boolean userActionSign;

    private String channel;

    private boolean isAppForeground;

    private String logcat;
    private String processMemoryInfo;
    /**
     * These four float figures are stored exactly as set, with no unit conversion or range check
     * in this class.
     */
    private float totalMemory;
    private float availMemory;
    private float availableInternalStorageSize;
    private float fsdCardFreeSize;
    private String pageLog;
    private String subType;
    /**
     * JSON text of the thread array, since org.json's JSONArray is not Serializable while a String
     * is.
     */
    private String threadBases;

    private int pid;
    private String userId;
    /**
     * Same JSON-text storage as threadBases, filled through setAllThreadNameAndPriority.
     */
    private String allThreadNameAndPriority;

    @Override
    public String toString() {
        // Leaves out extraInfo, logcat, memory, storage, pageLog, channel, subType, both thread
        // lists, pid and userId, so logging this string never shows them.
        return "ExceptionBean{" +
                "id='" + id + '\'' +
                ", crashType=" + crashType +
                ", exceptionName='" + exceptionName + '\'' +
                ", exceptionInfo='" + exceptionInfo + '\'' +
                ", crashStacks='" + crashStacks + '\'' +
                ", crashProcessName='" + crashProcessName + '\'' +
                ", crashThreadName='" + crashThreadName + '\'' +
                ", crashThreadId=" + crashThreadId +
                ", crashTime=" + crashTime +
                ", liveTime=" + liveTime +
                ", appVersion='" + appVersion + '\'' +
                ", detailVersionCode='" + detailVersionCode + '\'' +
                ", internalNo='" + internalNo + '\'' +
                ", isAppStartByUser=" + isAppStartByUser +
                ", userActionSign=" + userActionSign +
                ", isAppForeground=" + isAppForeground +
                '}';
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public String getCrashStacks() {
        return crashStacks;
    }

    public void setCrashStacks(String crashStacks) {
        this.crashStacks = crashStacks;
    }

    public String getCrashThreadName() {
        return crashThreadName;
    }

    public void setCrashThreadName(String crashThreadName) {
        this.crashThreadName = crashThreadName;
    }

    public String getCrashProcessName() {
        return crashProcessName;
    }

    public void setCrashProcessName(String crashProcessName) {
        this.crashProcessName = crashProcessName;
    }

    public long getCrashThreadId() {
        return crashThreadId;
    }

    public void setCrashThreadId(long crashThreadId) {
        this.crashThreadId = crashThreadId;
    }

    public int getCrashType() {
        return crashType;
    }

    public void setCrashType(int crashType) {
        this.crashType = crashType;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show up in the bean and through
     * getExtraInfo.
     */
    public void setExtraInfo(Map<String, String> map) {
        this.extraInfo = map;
    }

    public Map<String, String> getExtraInfo() {
        return this.extraInfo;
    }

    public long getLiveTime() {
        return liveTime;
    }

    public void setLiveTime(long liveTime) {
        this.liveTime = liveTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public void setCrashTime(long crashTime) {
        this.crashTime = crashTime;
    }

    public boolean isAppStartByUser() {
        return isAppStartByUser;
    }

    public void setAppStartByUser(boolean appStartByUser) {
        isAppStartByUser = appStartByUser;
    }

    public void setUserActionSign(boolean userActionSign) {
        this.userActionSign = userActionSign;
    }

    /**
     * Named with get rather than is, unlike isAppStartByUser and isAppForeground.
     */
    public boolean getUserActionSign() {
        return userActionSign;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setDetailVersionCode(String detailVersionCode) {
        this.detailVersionCode = detailVersionCode;
    }

    public String getDetailVersionCode() {
        return detailVersionCode;
    }

    public void setInternalNo(String internalNo) {
        this.internalNo = internalNo;
    }

    public String getInternalNo() {
        return internalNo;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * 可用内存
     */
    public void setAvailMemory(float availMemory) {
        this.availMemory = availMemory;
    }

    public float getAvailMemory() {
        return this.availMemory;
    }

    public void setTotalMemory(float totalMemory) {
        this.totalMemory = totalMemory;
    }

    public float getTotalMemory() {
        return this.totalMemory;
    }

    public void setAvailableInternalStorageSize(float availableInternalStorageSize) {
        this.availableInternalStorageSize = availableInternalStorageSize;
    }

    public float getAvailableInternalStorageSize() {
        return this.availableInternalStorageSize;
    }

    public void setAppForeground(boolean appForeground) {
        this.isAppForeground = appForeground;
    }

    public boolean isAppForeground() {
        return this.isAppForeground;
    }

    public void setLogcat(String logcat) {
        this.logcat = logcat;
    }

    public String getLogcat() {
        return this.logcat;
    }

    public void setSdCardFreeSize(float sdCardFreeSize) {
        // The setter and getter names drop the leading f of the field fsdCardFreeSize.
        this.fsdCardFreeSize = sdCardFreeSize;
    }

    public float getSdCardFreeSize() {
        return this.fsdCardFreeSize;
    }

    public void setProcessMemoryInfo(String processMemoryInfo) {
        this.processMemoryInfo = processMemoryInfo;
    }

    public String getProcessMemoryInfo() {
        return this.processMemoryInfo;
    }

    public void setPageLog(String pageLog) {
        this.pageLog = pageLog;
    }

    public String getPageLog() {
        return this.pageLog;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return this.channel;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSubType() {
        return this.subType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setAllThreadNameAndPriority(JSONArray array) {
        // A null array is stored as an empty string, which the getter turns back into a new empty
        // array rather than null. An array holding 1 and 2 is stored as "[1,2]".
        this.allThreadNameAndPriority =  array == null ? "" : array.toString();
    }

    public JSONArray getAllThreadNameAndPriority() {
        // Null or empty text gives a new empty array.
        if (TextUtils.isEmpty(allThreadNameAndPriority)) {
            return new JSONArray();
        }
        // Stays null when the text fails to parse, so callers can get null here; the error is only
        // logged.
        JSONArray array = null;
        try {
            // Parsed anew on each call, so edits to the returned array do not change the stored
            // text; call the setter again to keep them.
            array = new JSONArray(allThreadNameAndPriority);
        } catch (JSONException e) {
            ApmLogger.debug("Papm.ExceptionBean", "getAllThreadNameAndPriority format error.", e);
        }
        return array;
    }

    public void setThreadBases(JSONArray array) {
        // Same encoding as setAllThreadNameAndPriority: a null array becomes an empty string.
        this.threadBases =  array == null ? "" : array.toString();
    }

    public JSONArray getThreadBases() {
        if (TextUtils.isEmpty(threadBases)) {
            return new JSONArray();
        }
        // As in getAllThreadNameAndPriority, empty text gives an empty array, bad JSON gives null
        // after a debug log, and each call returns a new array.
        JSONArray array = null;
        try {
            array = new JSONArray(threadBases);
        } catch (JSONException e) {
            ApmLogger.debug("Papm.ExceptionBean", "getThreadBases format fail.", e);
        }
        return array;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }
}
