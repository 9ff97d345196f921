/*
 * Load status of efix, shared across the process as plain static fields that PatchProxy reads for
 * event reports. Only the init flag is volatile; the other fields have no cross-thread visibility
 * guarantee.
 */
package com.android.efix;

public class PatchRunningInfo {

    public static String PATCH_TYPE;
    public static String PATCH_TAG;
    public static String PATCH_VID;
    public static String GRAY_VERSION_CODE;
    // 补丁启动类型
    public static int LOAD_MODE = 0;
    // 已加载补丁版本号
    public static long LOAD_PATCH_VERSION = 0L;
    // 初始化完成标志
    public static volatile boolean IS_PDD_INIT = false;
    // 补丁最早一次触发加载时间
    public static long STARTUP_TRIGGER_TIME = 0L;
    // efix 已经开始加载标志
    public static boolean HAS_BEGIN_LOAD = false;
    // efix 加载结束标志
    public static boolean HAS_LOAD_FINISH = false;
}
