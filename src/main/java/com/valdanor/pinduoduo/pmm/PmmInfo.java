package com.valdanor.pinduoduo.pmm;

import com.valdanor.pinduoduo.pmm.b.SoLoader;

import java.util.Map;

/**
 * App and device facts, plus tag setters, that the host supplies to the performance-monitoring
 * report module.
 */
public interface PmmInfo {

    /**
     * 版本号
     */
    String getVersion();

    boolean isDebug();

    boolean isAutoTest();

    /**
     * app在后台
     */
    boolean isBackground();

    SoLoader getSoLoader();

    /**
     * 启用监控
     */
    boolean isEnabled();

    /**
     * 用户ID
     */
    String getUin();

    String getChannel();

    /**
     * 设备ID
     */
    String getDeviceId();

    /**
     * 平台
     */
    String getPlatform();

    String getAppName();

    /**
     * 设置额外 Tags
     */
    void setExtraTags(Map<String, String> tags);

    /**
     * 设置公共 Tags
     */
    void setCommonTags(Map<String, String> tags);

    /**
     * 设置自定义 Tags
     */
    void setCustomTags(Map<String, String> tags);

    String getReportName();

    /**
     * Whether every record is reported regardless of sampling; debug hosts skip sampling.
     */
    default boolean isSamplingIgnored() {
        return isDebug();
    }

    String getReportId();
}
