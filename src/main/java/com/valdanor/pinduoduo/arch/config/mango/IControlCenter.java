/*
 * Groups switches and tuning values, each with a default used when an implementation does not
 * override it. Most boolean switches default to false; useCndComp, openProcessLockModify,
 * openAdjustExpDelayTime and fixExpRequestAbandoned default to true. Several values come back as
 * strings, including the report frequencies and openGetAppArch, openABIncrementSwitch and
 * openTitanUpdateABSwitch, so callers must parse them.
 */
package com.valdanor.pinduoduo.arch.config.mango;

public interface IControlCenter {
    default boolean openTriggerFullUpdate() {
        return false;
    }

    default String getReportLocalDataEmptyGray() {
        return "0";
    }

    /**
     * Returned as a string, so callers must parse it before using it as a number.
     */
    default String getReportFrequency() {
        return "200";
    }

    default boolean useCndComp() {
        return true;
    }

    default boolean closeColdStartUpdateExp() {
        return false;
    }

    /**
     * By default the current version passes through unchanged and lastVersion is ignored. For
     * example, ("1", "2") yields "2".
     */
    default String getExpDelayUpdateTime(String lastVersion, String currentVersion) {
        return currentVersion;
    }

    default String getReportConfigFrequency() {
        return "1";
    }

    default boolean openProcessLockModify() {
        return true;
    }

    default boolean deleteUselessTempFile() {
        return false;
    }

    default String getReportExpFrequency() {
        return "1";
    }

    default boolean openMMKVErrorBottom() {
        return false;
    }

    default String getReportAbFrequency() {
        return "1";
    }

    /**
     * A string, not a boolean: the default is the text "false", so callers must compare or parse
     * it.
     */
    default String openGetAppArch() {
        return "false";
    }

    /**
     * 是否开启增量更新的开关
     */
    default boolean openExpIncrementSwitch() {
        return false;
    }

    default String openABIncrementSwitch() {
        return "1";
    }

    default boolean openFixExpReportTime() {
        return false;
    }

    /**
     * 是否开启exp配置更新校验机制
     */
    default boolean shouldExpConfigCheck() {
        return false;
    }

    /**
     * 上报AB/EXP实验状态，关联到其它事件
     */
    default boolean openExpRelateCmtPmmReport() {
        return false;
    }

    /**
     * 是否开启延时更新
     *
     * @return true: 开启延时更新
     * false: 不开启延时更新
     */
    default boolean openAdjustExpDelayTime() {
        return true;
    }

    /**
     * 是否开启延时时间持久化
     *
     * @return true: 开启持久化
     * false: 不开启
     */
    default boolean openDelayTimePersistence() {
        return false;
    }

    /**
     * 是否开启上报频率持久化
     *
     * @return true: 开启持久化
     * false: 不开启
     */
    default boolean openFrequencyPersistence() {
        return false;
    }

    /**
     * 是否开启随机上报
     */
    default boolean openExpRandomReport() {
        return false;
    }

    /**
     * 控制AB实验的延时时间
     */
    default String getABDelayUpdateTime(String lastVersion, String currentVersion) {
        // Uses the same pass-through as getExpDelayUpdateTime, and lastVersion is ignored.
        return currentVersion;
    }

    /**
     * 是否开启泰坦的机制
     */
    default boolean openTitanUpdateExpSwitch(String processName) {
        // The default ignores processName and is off for every process.
        return false;
    }

    default boolean getDefaultExpIncrementSwitch() {
        return false;
    }

    default boolean openTitanUpdateABDefault() {
        return false;
    }

    default String openTitanUpdateABSwitch(String processName) {
        // Returns the string "0" for every process; processName is ignored.
        return "0";
    }

    default boolean getDefaultABIncrementSwitch() {
        return false;
    }

    default boolean openTitanUpdateConfigSwitch() {
        return false;
    }

    default boolean getDefaultTitanUpdateConfig() {
        return false;
    }

    default boolean isDefaultInitTitanProcess() {
        return false;
    }

    /**
     * @return true: 开启修复
     * false: 不开启修复
     */
    default boolean fixExpRequestAbandoned() {
        return true;
    }
}
