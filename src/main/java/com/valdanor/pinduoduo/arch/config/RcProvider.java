/*
 * Host-side hooks the config code depends on: RemoteConfig calls createKv to open its key-value
 * store. The other methods supply uid, app metadata, architecture strings, encryption material by
 * id, server hosts and reporting sinks. Default methods return empty strings, empty maps, false
 * switches or no-op reporting, so a host need implement only the core calls.
 */
package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTagInfo;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.HashMap;
import java.util.Map;

public interface RcProvider {

    /**
     * Server host names for config checks, the config CDN, experiments and AB; expHost takes a
     * flag for the primary host.
     */
    interface HostProvider {
        String configCheckHost();

        String configCdnHost();

        String expHost(boolean primary);

        String abHost();
    }

    boolean isForeground();

    /**
     * RemoteConfig calls this with "mango-config" and true and passes the returned supplier to
     * Initializer.onInit.
     */
    Supplier<MyMMKV> createKv(String name, boolean secure);

    /**
     * 提供Pin系AB服务Uid
     */
    String provideUid();

    /**
     * 提供Pin系AB服务AppKey以及ConfigApp
     */
    MetaInfo provideMetaInfo();

    String getRunTimeArch();

    String getAppArch();

    IControlCenter getControlCenter();

    byte[] getIv(int id);

    String getSecretKey(int id);

    default void autoTriggerTrack(Map<String, String> map) {

    }

    /**
     * Defaults to every debugger switch off.
     */
    default DebugSwitchInfo provideDebugSwitchInfo() {
         return new DebugSwitchInfo(false,false,false);
    }

    /**
     * The default builds a new HostProvider on each call, and all of its hosts are empty strings.
     */
    default HostProvider getHost() {
        return new HostProvider() {

            @Override
            public String configCheckHost() {
                return "";
            }

            @Override
            public String configCdnHost() {
                return "";
            }

            @Override
            public String expHost(boolean primary) {
                return "";
            }

            @Override
            public String abHost() {
                return "";
            }
        };
    }

    default boolean isProcessStartByUser() {
        return true;
    }

    /**
     * Defaults to false for every key, so no key triggers automatic tracking unless this is
     * overridden.
     */
    default boolean isAllowTriggerAutoTrackWithKey(String expKey, ABExpTagInfo strategyInfo) {
        return false;
    }

    default String getChannel() {
        return "";
    }

    default void pmmReport(final long id, Map<String, String> strDims, Map<String, String> strValues,
                    Map<String, Long> numValues) {

    }

    default void notifyAbtestDebuggerKeyRead(String key) {

    }

    default void registerLongLinkMsgListener(RcProvider.OnLongLinkMsgListener listener) {

    }

    /**
     * These three defaults each return a new empty mutable map, so callers may add entries without
     * touching shared state.
     */
    default Map<String, String> getRequestExtraHeader() {
        return new HashMap<>();
    }

    default Map<String, String> getRequestExtraInfo() {
        return new HashMap<>();
    }

    default Map<String, String> getSystemCallCommonHeader() {
        return new HashMap<>();
    }

    /**
     * A host registers these through registerLongLinkMsgListener, whose default does nothing with
     * the listener.
     */
    interface OnLongLinkMsgListener {
        /**
         * 处理长链接推送的消息
         *
         * @return true 表示处理了，false表示没处理
         */
        boolean handleMessage(String jsonData);
    }

    class MetaInfo {
        public String remoteConfigAppNumber;
        public String configAppNumber;
        public String abtestAppKey;

        public MetaInfo(String remoteConfigAppNumber, String configAppNumber, String abtestAppKey) {
            this.remoteConfigAppNumber = remoteConfigAppNumber;
            this.configAppNumber = configAppNumber;
            this.abtestAppKey = abtestAppKey;
        }
    }

    class DebugSwitchInfo {
        public boolean abDebuggerSwitch = false;
        public boolean configDebuggerSwitch = false;
        public boolean monikaDebuggerSwitch = false;

        public DebugSwitchInfo(boolean abDebuggerSwitch, boolean configDebuggerSwitch, boolean monikaDebuggerSwitch) {
            this.abDebuggerSwitch = abDebuggerSwitch;
            this.configDebuggerSwitch = configDebuggerSwitch;
            this.monikaDebuggerSwitch = monikaDebuggerSwitch;
        }
    }
}
