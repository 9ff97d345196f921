/*
 * Lists what a host app supplies to the config code: a key-value store factory, app metadata,
 * device and request info, a control center of switches, a uid, reporting and tracking hooks, and
 * long-link message registration. Only a few members have defaults; the rest must be implemented,
 * as DummyRcProvider does with no-op answers.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTagInfo;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.HashMap;
import java.util.Map;

public interface RcProvider {
    Supplier<IMangoMmkv> createKv(String mmkvId, boolean generateTimestamp);

    MetaInfo provideMetaInfo();

    Map<String, String> getDeviceConfigMap();

    default Map<String, String> getRequestExtraInfo(){
        // By default no extra request info is added, and a new map is returned on each call.
        return new HashMap<>();
    }

    IControlCenter getControlCenter();

    /**
     * 提供用户Uid
     */
    String provideUid();

    /**
     * 是否上报ab实验到CMT
     */
    boolean reportAbToCmt();

    boolean reportMangoConfigToCmt();

    /**
     * 是否允许触发auto track
     */
    default boolean isAllowTriggerAutoTrackWithKey(String key, ABExpTagInfo abExpTagInfo) {
        // By default auto track is never allowed, whatever the key or tag info.
        return false;
    }

    /**
     * 触发auto track
     */
    void autoTriggerTrack(Map<String, String> params);

    /**
     * 获取AppArch
     */
    String getAppArch();

    default long getSupportBottomVersionCode() {
        // Both version codes default to 0 when a host does not override them.
        return 0;
    }

    /**
     * 获取之前版本
     */
    default long getLastVersionCode() {
        return 0;
    }

    /**
     * 注册长连接监听器
     */
    void registerLongLinkMsgListener(int pushId, OnLongLinkMsgListener listener);

    /**
     * 长连接返回事件
     */
    interface OnLongLinkMsgListener {
        boolean handleMessage(String data, int pushId);
    }

    void cmtReport(long timestamp, Map<String, String> tags, Map<String, String> values,
        Map<String, Long> counters);

    void pmmReport(long timestamp, Map<String, String> tags,
        Map<String, String> values, Map<String, Long> counters);

    String getRunTimeArch();


    class MetaInfo {
        /**
         * These are public, mutable fields set by the constructor without any null checks.
         */
        public String remoteConfigAppNumber;
        public String mangoConfigAppNumber;
        public String abtestAppKey;

        public MetaInfo(String remoteConfigAppNumber, String mangoConfigAppNumber, String abtestAppKey) {
            this.remoteConfigAppNumber = remoteConfigAppNumber;
            this.mangoConfigAppNumber = mangoConfigAppNumber;
            this.abtestAppKey = abtestAppKey;
        }
    }


}
