/*
 * Samples reads of config, AB and experiment values and reports each sampled key at most once,
 * after a random delay, on a shared background handler. There are three fixed instances, one per
 * kind, each with its own Random, a sample threshold read from GrayUtils when the class loads, a
 * report id and a set of keys already reported. Callers reach them only through the three static
 * getters. Sampling and the main-thread check happen on the caller's thread. The duplicate check,
 * building the tags and the report itself run later inside the posted Runnable.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import android.os.Looper;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.util.GrayUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class GetValueReporter {

    private static final String MAIN_THREAD_KEY = "mainThread";
    private static final String FULL_VALUE_KEY = "fullValue";
    private static final String FULL_VALUE_DEF_VALUE_KEY = "fullValue_defValue";
    private static final String FULL_VALUE_VERSION_LIMIT_KEY = "fullValue_versionLimit";
    private static final int TYPE_CONFIG = 0;
    private static final int TYPE_AB = 1;
    private static final int TYPE_EXP = 2;
    /**
     * Draws fall in 0 to 9999, and a call proceeds only when the draw is below the instance's
     * threshold. A threshold of 1 lets only a draw of 0 through, one call in 10000; a threshold of
     * 10000 lets every call through.
     */
    private static final int SAMPLE_BASE = 10000;
    private static final String LOG_TAG = "PinRC.ReportGetValue";

    public static final String REPORT_CONFIG_FREQUENCY_KEY = "report_config_frequency";
    public static final String REPORT_AB_FREQUENCY_KEY = "report_ab_frequency";
    public static final String REPORT_EXP_FREQUENCY_KEY = "report_exp_frequency";

    public static final int REPORT_CONFIG_FREQUENCY_DEFAULT = 1;
    public static final int REPORT_AB_FREQUENCY_DEFAULT = 1;
    public static final int REPORT_EXP_FREQUENCY_DEFAULT = 1;

    private static final long AB_REPORT_ID = 91112L;
    private static final long CONFIG_REPORT_ID = 91113L;
    private static final long EXP_REPORT_ID = 91114L;
    private static final String VALUE_TYPE_KEY = "valueType";
    private static final String VALUE_LENGTH_KEY = "valueLength";
    private static final String VERSION_KEY = "version";
    private static final String KEY_NAME_KEY = "keyName";
    private static final String DEPLOY_VERSION_KEY = "deployVersion";
    private static final String BACKUP_CVV_KEY = "backupCvv";

    private static final String VALUE_TYPE_DEFAULT = "default";
    private static final String VALUE_TYPE_LOCAL = "local";
    private static final String VALUE_TYPE_BUILDIN = "buildin";
    private static final String VALUE_KEY = "value";

    /**
     * Each threshold is copied into a final int when the class loads, so later changes to the
     * GrayUtils values do not affect these instances.
     */
    private static final GetValueReporter CONFIG_REPORTER = new GetValueReporter(TYPE_CONFIG,
            new Random(), GrayUtils.getReportConfigFrequency(), CONFIG_REPORT_ID, new HashSet<String>());
    private static final GetValueReporter AB_REPORTER = new GetValueReporter(TYPE_AB,
            new Random(), GrayUtils.getReportAbFrequency(), AB_REPORT_ID, new HashSet<String>());
    private static final GetValueReporter EXP_REPORTER = new GetValueReporter(TYPE_EXP,
            new Random(), GrayUtils.getReportExpFrequency(), EXP_REPORT_ID, new HashSet<String>());

    private final int type;
    private final Random random;
    private final int sampleThreshold;
    private final long reportId;
    /**
     * Grows by one entry per distinct key reported and is never cleared here. A call that is
     * sampled out adds nothing, so the same key can still be reported by a later sampled-in call.
     */
    private final Set<String> reportedKeys;

    private GetValueReporter(int type, Random random, int sampleThreshold, long reportId,
                             Set<String> reportedKeys) {
        this.type = type;
        this.random = random;
        this.sampleThreshold = sampleThreshold;
        this.reportId = reportId;
        this.reportedKeys = reportedKeys;
    }

    public static GetValueReporter getReportGetAbValue() {
        return AB_REPORTER;
    }

    public static GetValueReporter getReportGetConfigValue() {
        return CONFIG_REPORTER;
    }

    public static GetValueReporter getReportGetExpValue() {
        return EXP_REPORTER;
    }

    public void reportGetValue(String key, String defaultValue,
                               boolean forExperiment, boolean buildDataFromCache) {
        // sampled out of SAMPLE_BASE
        if (random.nextInt(SAMPLE_BASE) >= sampleThreshold) return;
        // Captured before posting, because inside the Runnable Looper.myLooper() would describe
        // the handler's thread, not the caller's.
        final boolean mainThread = (Looper.myLooper() == Looper.getMainLooper());
        // The delay is 2000 plus a draw from 0 to 7999, so between 2000 and 9999 ms. A draw of
        // 3500 delays the report by 5500 ms.
        HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("RemoteConfig#reportGetValue", new Runnable() {
            @Override
            public void run() {
                // each key is reported at most once
                if (key == null || reportedKeys.contains(key)) return;
                reportedKeys.add(key);

                Map<String, String> versionTag = buildVersionTags();
                Map<String, String> valueTag = buildValueTags(key, defaultValue, forExperiment, buildDataFromCache, mainThread);
                // A null default counts as length 0; otherwise its length comes from
                // SafeCollections.length.
                Map<String, Long> valueLen = Maps.create(VALUE_LENGTH_KEY, (long) (defaultValue == null ? 0 : SafeCollections.length(defaultValue))).map();

                Logger2.logFormat(LOG_TAG, "reportGetValue strMap: %s, tagMap: %s, longMap: %s",
                        versionTag, valueTag, valueLen);
                RemoteConfig.getRcProvider().pmmReport(reportId, valueTag, versionTag, valueLen);
            }
        }, 2_000L + random.nextInt(8_000));
    }

    /**
     * Unlike reportGetValue, this sends under CONFIG_REPORT_ID whichever of the three instances it
     * is called on, but it still uses that instance's threshold and reportedKeys set.
     */
    public void reportGetConfig(final String key, final FullValue fullValue, final String defV, final String version) {
        if (random.nextInt(SAMPLE_BASE) >= sampleThreshold) return;
        final boolean mainThread = (Looper.myLooper() == Looper.getMainLooper());
        HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("RemoteConfig#reportGetConfig", new Runnable() {
            @Override
            public void run() {
                if (key == null || reportedKeys.contains(key)) return;
                reportedKeys.add(key);

                Map<String, String> tagMap = Maps.create(KEY_NAME_KEY, key).put(MAIN_THREAD_KEY, String.valueOf(mainThread)).map();
                // When the caller passes no version, the current value from CvvManager is sent.
                // The backup and deploy versions are always read from CvvManager.
                Map<String, String> stringMap = Maps.create(VERSION_KEY, version == null ? com.valdanor.pinduoduo.arch.config.CvvManager.get().getCurCv() : version)
                        .put(BACKUP_CVV_KEY, com.valdanor.pinduoduo.arch.config.CvvManager.get().getBackupCvv())
                        .put(DEPLOY_VERSION_KEY, com.valdanor.pinduoduo.arch.config.CvvManager.get().getCurCVV()).map();
                Map<String, Long> longMap = new HashMap<>();
                // With no FullValue the read is tagged "default" and measured by defV. Otherwise
                // it is tagged "buildin" when isBackup() is true, else "local", and measured by
                // its current value. A null string in either case counts as length 0.
                if (fullValue == null) {
                    SafeCollections.put(tagMap, VALUE_TYPE_KEY, VALUE_TYPE_DEFAULT);
                    SafeCollections.put(longMap, VALUE_LENGTH_KEY, defV != null ? (long) SafeCollections.length(defV) : 0L);
                } else {
                    SafeCollections.put(tagMap, VALUE_TYPE_KEY, fullValue.isBackup() ? VALUE_TYPE_BUILDIN : VALUE_TYPE_LOCAL);
                    SafeCollections.put(longMap, VALUE_LENGTH_KEY, fullValue.getCurVal() != null ? (long) SafeCollections.length(fullValue.getCurVal()) : 0L);
                    // A value that fails the app version check still produces the normal report
                    // below, and additionally sends an error report with its full text, default
                    // and version limit.
                    if (!fullValue.meetAppVerLimit()) {
                        Map<String, String> tags = Maps.create(KEY_NAME_KEY, key)
                                .put(FULL_VALUE_KEY, fullValue.toString())
                                .put(FULL_VALUE_DEF_VALUE_KEY, fullValue.getDefVal())
                                .put(FULL_VALUE_VERSION_LIMIT_KEY, fullValue.getVersionLimit())
                                .map();
                        MReporter.reportError(ErrorCode.ConfigNotMeetAppVersion.code,
                                "config not meet app version", tags);
                        Logger2.error(LOG_TAG, "get config not meet app version, key: %s, fullValue is %s",
                                key, fullValue);
                    }
                }
                Logger2.logFormat(LOG_TAG, "reportGetConfig strMap: %s, tagMap: %s, longMap: %s", stringMap, tagMap, longMap);
                RemoteConfig.getRcProvider().pmmReport(CONFIG_REPORT_ID, tagMap, stringMap, longMap);
            }
        }, 2_000L + random.nextInt(8_000));
    }

    /**
     * Only the AB and experiment instances get a "version" tag. The config instance always gets an
     * empty map. The + "" turns the returned version into text, giving "null" for a null
     * reference.
     */
    private Map<String, String> buildVersionTags() {
        Map<String, String> map = new HashMap<>();

        if (type == TYPE_AB) {
            SafeCollections.put(map, VERSION_KEY, RemoteConfig.instance().getAbCurVersion() + "");
        } else if (type == TYPE_EXP) {
            SafeCollections.put(map, VERSION_KEY, RemoteConfig.instance().getMonicaCurVersion() + "");
        }

        return map;
    }

    private Map<String, String> buildValueTags(String key, String value, boolean forExperiment, boolean buildDataFromCache, boolean mainThread) {
        Map<String, String> tags = Maps.create(KEY_NAME_KEY, key).put(MAIN_THREAD_KEY, String.valueOf(mainThread)).map();

        // The raw value is attached only for AB reads. Config and experiment values are sent only
        // as a length.
        if (value != null && type == TYPE_AB) {
            SafeCollections.put(tags, VALUE_KEY, value);
        }

        // forExperiment is checked first, so when both flags are true the read is tagged
        // "default", not "buildin".
        if (forExperiment) {
            SafeCollections.put(tags, VALUE_TYPE_KEY, VALUE_TYPE_DEFAULT);
        } else if (buildDataFromCache) {
            SafeCollections.put(tags, VALUE_TYPE_KEY, VALUE_TYPE_BUILDIN);
        } else {
            SafeCollections.put(tags, VALUE_TYPE_KEY, VALUE_TYPE_LOCAL);
        }

        return tags;
    }
}
