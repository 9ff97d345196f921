package com.valdanor.pinduoduo.apm.leak.config;

import android.view.View;

import java.util.Set;

/**
 * Only the boolean and int queries must be implemented; the view and record callbacks do nothing
 * by default.
 */
public interface LeakFilter {

    /**
     * 内存泄漏总开关
     */
    boolean isEnabled();

    /**
     * 当view被监测
     */
    default void onViewDetected(View view, String viewId) {

    }

    /**
     * 当view被回收
     */
    default void onViewRecycled(View refKey, String viewId) {

    }

    /**
     * 上报泄漏记录集合
     */
    default void onRecordCollected(Set<String> classNames, String leakKey, Set<LeakExtraProvider> extraInfoProviders) {

    }

    boolean isDumpHeap();

    /**
     * 是否自动进行heap dump
     */
    boolean isAutoDump();

    /**
     * 是否上报泄漏对象
     */
    boolean isReportEnabled();

    /**
     * 是否忽略系统View的泄漏
     */
    boolean isIgnoreSystemView();

    /**
     * 忽略Dialog的泄漏
     */
    boolean isIgnoreDialog();

    /**
     * 仅前台打开
     */
    boolean isForegroundOnly();

    /**
     * 最大泄漏数量
     */
    int getMaxLeakCount();

    /**
     * Whether this device is strong enough to dump the heap.
     */
    boolean isGoodDevice();

    /**
     * Whether leaked objects are handed to the repairer.
     */
    boolean needRepair();

    /**
     * Activities that must have been created before the first dump.
     */
    int getMinCreatedActivityCount();

    boolean isBeyondDumpInterval();

    boolean hasEnoughStorage();
}
