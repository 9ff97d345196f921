package com.android.efix;

/**
 * Read through AdapterHolder.getPatchInfo(), which throws if no adapter has been set.
 */
public interface PatchInfo {

    /**
     * @return 当前补丁版本号
     */
    long getPatchVersion();

    boolean isApplied();

    boolean isLoaded();

    boolean isGray();

    String getVersionName();

    PatchChannel getChannel();

    /**
     * @return 补丁加载方式
     */
    int getMode();

    /**
     * @return 补丁应用时间
     */
    long getLoadTime();

    /**
     * @return AB key whose int value is the load mode (0 off, 2 at startup, 4 delayed)
     */
    String getAbKey();

    boolean isNewReflectEnabled();

    boolean isPatchExceptionReportEnabled();

    boolean isCatchOptEnabled();
}
