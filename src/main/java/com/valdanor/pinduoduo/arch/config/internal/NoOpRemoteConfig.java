/*
 * RemoteConfig that holds no engine. Every lookup returns the caller's default, or else an empty
 * string, 0, false or null. Every register, unregister, update, dispatch and clear call is
 * ignored. Callers must cope with the null returns from the debugger, lock, item and report-tag
 * methods.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.core.report.api.ReportType;
import com.valdanor.pinduoduo.arch.config.AbChangedListener;
import com.valdanor.pinduoduo.arch.config.AbVersionListener;
import com.valdanor.pinduoduo.arch.config.ConfigCvvListener;
import com.valdanor.pinduoduo.arch.config.ConfigStatListener;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.debugger.IDebugger;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABStrategyInfo;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpStrategyInfo;

import java.util.List;
import java.util.Map;

public class NoOpRemoteConfig extends RemoteConfig {
    @Override
    public String get(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean registerListener(String key, boolean addCVV, ContentListener contentListener) {
        return false;
    }

    @Override
    public boolean unregisterListener(String key, ContentListener contentListener) {
        return false;
    }

    @Override
    public void registerGlobalListener(GlobalListener contentListener) {

    }

    @Override
    public void unRegisterGlobalListener(GlobalListener contentListener) {

    }

    @Override
    public void updateConfigManually() {

    }

    @Override
    public void explicitUpdate() {

    }

    @Override
    public void onLoggingStateChanged(String state) {

    }

    @Override
    public String getConfigCurVersion() {
        // An empty string, not null, is returned here and by getCVVIgnoreAppVersion, whatever the
        // stored state elsewhere.
        return "";
    }

    @Override
    public String getCVVIgnoreAppVersion() {
        return "";
    }

    @Override
    public boolean isUpdatedCurrentProcess(int mode) {
        // Reports not updated for every mode value, including unknown ones.
        return false;
    }

    @Override
    public Object getUpdateFlagLock(int mode) {
        // Returns null, so a caller must not synchronize on the result: synchronized on a null
        // reference throws NullPointerException.
        return null;
    }

    @Override
    public boolean isUpdatingStatusDuringProcess(int mode) {
        return false;
    }

    @Override
    public void setIsActivityDuration(boolean isActivityDuration) {

    }

    @Override
    public boolean getGrayValue(String key, boolean defaultVal) {
        // The default is returned for every key, so the gray decision rests entirely on the
        // caller's fallback.
        return defaultVal;
    }

    @Override
    public void registerConfigCvvListener(ConfigCvvListener listener) {

    }

    @Override
    public void unRegisterConfigCvvListener(ConfigCvvListener listener) {

    }

    @Override
    public void registerConfigStatListener(ConfigStatListener listener) {

    }

    @Override
    public void unRegisterConfigStatListener(ConfigStatListener listener) {

    }

    @Override
    public IDebugger getMonikaDebugger() {
        // This getter and the config and AB debugger getters all return null, so debugger UI code
        // must check before use.
        return null;
    }

    @Override
    public IDebugger getConfigDebugger() {
        return null;
    }

    @Override
    public IDebugger getAbDebugger() {
        return null;
    }

    @Override
    public void updateABExpManual() {

    }

    @Override
    public void clearExpAb() {

    }

    @Override
    public String getExpTagForTrack(String dynamicExtra) {
        // Both track-tag overloads return an empty tag and ignore their input, including a null
        // map.
        return "";
    }

    @Override
    public String getExpTagForTrack(Map<String, String> expSnMap) {
        return "";
    }

    @Override
    public boolean manualTrackTag(String key, Map<String, String> tagMap) {
        // false: no tag is recorded for the key.
        return false;
    }

    @Override
    public void updateABManually() {

    }

    @Override
    public long getAbCurVersion() {
        // Version 0 is reported here and by getMonicaCurVersion, so any comparison against a
        // positive version sees this instance as older.
        return 0;
    }

    @Override
    public void registerAbVersionListener(AbVersionListener abVersionListener) {

    }

    @Override
    public void registerAbChangedListener(AbChangedListener abChangedListener) {

    }

    @Override
    public void unRegisterAbChangedListener(AbChangedListener abChangedListener) {

    }

    @Override
    public boolean registerABChangeListener(String key, boolean addCVV, AbChangedListener listener) {
        // false, like registerListener: the AB listener is not kept and never notified.
        return false;
    }

    @Override
    public boolean unRegisterABChangeListener(String key, AbChangedListener listener) {
        return false;
    }

    @Override
    public void unRegisterAbVersionListener(AbVersionListener abVersionListener) {

    }

    @Override
    public void registerExpKeyChangedListener(String key, boolean addCVV, ExpKeyChangeListener listener) {

    }

    @Override
    public void unRegisterExpKeyChangeListener(String key, ExpKeyChangeListener listener) {

    }

    @Override
    public String getExpTag(String sn) {
        return "";
    }

    @Override
    public String getExpTagByPageSn(String pageSn) {
        return "";
    }

    @Override
    public ABExpStrategyInfo getExpItem(String key) {
        // null rather than an empty strategy object; getABItem behaves the same way.
        return null;
    }

    @Override
    public String getExpValue(String key, String defaultValue) {
        // The default value comes back for every experiment key.
        return defaultValue;
    }

    @Override
    public void reportKeysUsingWhenStartup() {

    }

    @Override
    public void dispatchConfigVersion(String version) {

    }

    @Override
    public void updatePddConfig(String version, boolean isForceUpdate) {

    }

    @Override
    public String getConsistentGrayValue(String key, String defaultVal) {
        return defaultVal;
    }

    @Override
    public String getExpTagForReport(boolean enableAssembleTraceTag,
            ReportType reportType,
            long reportTime,
            Map<String, String> abDesignateReportContainer,
            Map<String, String> expDesignateReportContainer,
            Map<String, List<Long>> abReportContainer,
            Map<String, List<Float>> expReportContainer) {
        return null;
    }

    @Override
    public boolean isFlowControl(String key, boolean defaultValue) {
        // Returns the caller's default for every key.
        return defaultValue;
    }

    @Override
    public ABStrategyInfo getABItem(String key) {
        return null;
    }

    @Override
    public long getMonicaCurVersion() {
        return 0;
    }

    @Override
    public void clear() {

    }
}
