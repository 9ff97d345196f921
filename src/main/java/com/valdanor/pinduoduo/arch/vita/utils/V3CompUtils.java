/*
 * Decides which component names take part in the v3 pull/push flow, and holds related settings
 * read from the config center. isV3Comp first checks the AbTestUtils switches, then consults a
 * gray model. getGrayModel builds that model with double-checked locking once ConfigUpdateJudge
 * reports the process config as updated, and rebuilds it whenever the config changes. When
 * isV3SoEnabled is on, the names from loadSoComps are added both to the model's exact list and to
 * the fetch list. The fetch list, the so list and the pull period are read once and cached for the
 * process. A separate set, guarded by a lock, records component names that callers mark active.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class V3CompUtils {
    private final static String logTag = "Vita.V3CompUtils";
    private static final String migrateKeyConfigKey = "component.comp_v3_migrate_key_map";
    private static volatile boolean initialized = false;
    private static volatile V3CompGrayModel grayModel = null;
    /**
     * Read and written only while holding lock, through setActiveComp and isActiveComp.
     */
    private static final Set<String> activeComps = new HashSet<>();
    private static final String fetchComponentConfigKey = "component.v3_fetch_component";
    /**
     * fetchComps, soComps and pullPeriod are loaded on first read and never refreshed, because no
     * config listener updates them.
     */
    private static List<String> fetchComps = null;
    private static final String soComponentConfigKey = "component.v3_so_component_7260";
    private static List<String> soComps = null;
    private static final String pullPeriodConfigKey = "component.v3_pull_period_of_validity";
    private static Long pullPeriod = null;
    /**
     * 24 * 60 = 1440; used when the configured value is missing, empty or not a number.
     */
    private static final long defaultPullPeriod = 24 * 60L;
    private static final Object lock = new Object();

    /**
     * Returns null until ConfigUpdateJudge.isUpdatedCurrentProcess() is true, so gray-listed
     * names are not v3 before then.
     */
    private static V3CompGrayModel getGrayModel() {
        if (!ConfigUpdateJudge.isUpdatedCurrentProcess()) {
            return null;
        }
        // initialized is volatile, so a thread on the fast path that sees true also sees the
        // grayModel written before it; the second check stops a thread that waited on the lock
        // from registering the listener again.
        if (!initialized) {
            synchronized (V3CompUtils.class) {
                if (!initialized) {
                    refreshGrayModel();
                    VitaContext.getConfigCenter().registerConfigListener(migrateKeyConfigKey, false, (key, value) -> refreshGrayModel());
                    initialized = true;
                }
            }
        }
        return grayModel;
    }

    /**
     * An empty or unparsable config gives a fresh empty model. So names are appended to the raw
     * v3Comps list, which getV3Comps copies, so they are matched exactly. Because loadSoComps
     * caches its result, every refresh appends the list computed on its first call.
     */
    private static void refreshGrayModel() {
        String json = VitaContext.getConfigCenter().getConfiguration(migrateKeyConfigKey, "");
        V3CompGrayModel model = JSONFormatUtils.fromJson(json, V3CompGrayModel.class);
        if (null == model) {
            model = new V3CompGrayModel();
        }
        if (AbTestUtils.isV3SoEnabled()) {
            model.v3Comps.addAll(loadSoComps());
        }
        grayModel = model;
    }


    /**
     * Checks run in this order: both pull-push switches off gives false; an empty name gives
     * false; the all-components switch gives true before any gray model is consulted; a null
     * model, before the config update, gives false; then the exact list, then the prefix list.
     * Example: with the enabled prefix "v3_", the name "v3_home" returns true.
     */
    public static boolean isV3Comp(String compName) {
        if (!AbTestUtils.isPullPushQueryEnabled() && !AbTestUtils.isPullPushFetchEnabled()) {
            return false;
        }

        if (TextUtils.isEmpty(compName)) {
            return false;
        }

        if (AbTestUtils.isClientAllComponentUsePullPush()) {
            return true;
        }

        V3CompGrayModel compGrayModel = getGrayModel();
        if (compGrayModel == null) {
            return false;
        }

        List<String> v3Comps = compGrayModel.getV3Comps();
        if (v3Comps.contains(compName)) {
            return true;
        }

        Iterator iterator = SafeCollections.iterator(compGrayModel.getV3CompsPrefix());
        while (iterator.hasNext()) {
            String compPrefix = (String) iterator.next();
            if (compName.startsWith(compPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty names are ignored. Adding a name twice or removing one that is absent leaves the set
     * unchanged.
     */
    public static void setActiveComp(String compName, boolean enable) {
        synchronized (lock) {
            if (TextUtils.isEmpty(compName)) {
                return;
            }
            if (enable) {
                activeComps.add(compName);
            } else {
                activeComps.remove(compName);
            }
        }
    }

    public static boolean isActiveComp(String compName) {
        synchronized (lock) {
            if (TextUtils.isEmpty(compName)) {
                return false;
            }
            return activeComps.contains(compName);
        }
    }

    /**
     * Built on the first call from a JSON array, "[]" when unset, plus the so components when so
     * is enabled; later calls return that same list object.
     */
    public static List<String> getV3FetchComps() {
        if (fetchComps == null) {
            String json = VitaContext.getConfigCenter().getConfiguration(fetchComponentConfigKey, "[]");
            fetchComps = JSONFormatUtils.fromJson2List(json, String.class);
            if (AbTestUtils.isV3SoEnabled()) {
                fetchComps.addAll(loadSoComps());
            }
        }
        return fetchComps;
    }

    /**
     * Each entry maps a component name to an experiment key, and an empty key falls back to
     * isDefaultV3SoEnabled. Example: {"libA":"exp_x","libB":""} with exp_x off and the default on
     * yields ["libB"]. The result is cached even when it is empty.
     */
    private static List<String> loadSoComps() {
        if (null == soComps) {
            List<String> comps = new ArrayList<>();
            String json = VitaContext.getConfigCenter().getConfiguration(soComponentConfigKey, "{}");
            Map<String, String> soKeyMap = JSONFormatUtils.fromJsonWithType(json, new TypeToken<Map<String, String>>() {
            });
            if (soKeyMap != null && !soKeyMap.isEmpty()) {
                for (Map.Entry<String, String> entry : soKeyMap.entrySet()) {
                    if (null == entry) {
                        continue;
                    }
                    String compName = entry.getKey();
                    if (TextUtils.isEmpty(compName)) {
                        continue;
                    }
                    String configKey = entry.getValue();
                    boolean enabled;
                    if (!TextUtils.isEmpty(configKey)) {
                        enabled = AbTestManager.getBoolean(configKey, false);
                    } else {
                        enabled = AbTestUtils.isDefaultV3SoEnabled();
                    }
                    if (enabled) {
                        comps.add(compName);
                    }
                }
            }
            soComps = comps;
        }
        return soComps;
    }

    /**
     * A missing or empty config gives the default. A non-numeric string makes Long.parseLong
     * throw, and the catch sets the default and logs the error. Example: "720" gives 720.
     */
    public static long getV3PullPeriodOfValidity() {
        if (pullPeriod == null) {
            try {
                String configStr = VitaContext.getConfigCenter().getConfiguration(pullPeriodConfigKey, null);
                pullPeriod = !TextUtils.isEmpty(configStr) ? Long.parseLong(configStr) : defaultPullPeriod;
            } catch (Throwable e) {
                pullPeriod = defaultPullPeriod;
                Logger.e(logTag, "get v3 pull period of validity error!", e);
            }
        }
        return NullUnboxGuard.unboxLong(pullPeriod);
    }

    /**
     * v3_gray_components and prefix_components map a name or prefix to an experiment key; prefixes
     * come only from that map, with no static prefix list.
     */
    public static class V3CompGrayModel {

        @SerializedName("v3_gray_components")
        private Map<String, String> grayComps = new HashMap<>();
        @SerializedName("v3_components")
        private List<String> v3Comps = new ArrayList<>();
        @SerializedName("prefix_components")
        private Map<String, String> prefixComponents = new HashMap<>();
        private List<String> v3WhiteComps;
        private List<String> v3WhiteCompsPrefix;

        /**
         * 获取全链路包含的组件
         */
        public List<String> getV3Comps() {
            // The cache field is read once into a local so the null check and the return see the
            // same value. A gray name is added when getExpValue for its key parses as true, and
            // the "false" default keeps unknown experiments off.
            List<String> v3WhiteComps = this.v3WhiteComps;
            if (null != v3WhiteComps) {
                return v3WhiteComps;
            }
            List<String> comps = new ArrayList<>(v3Comps);
            for (String comName : grayComps.keySet()) {
                boolean enabled = SafeFormatUtils.safeParseBoolean(
                        VitaContext.getConfigCenter().getExpValue(SafeCollections.get(grayComps, comName), "false"));
                if (enabled) {
                    comps.add(comName);
                }
            }
            this.v3WhiteComps = comps;
            return comps;
        }

        /**
         * 前缀性匹配组件名字
         */
        public List<String> getV3CompsPrefix() {
            // Built only from prefix_components entries whose experiment parses as true, then
            // cached like getV3Comps.
            List<String> v3WhiteCompsPrefix = this.v3WhiteCompsPrefix;
            if (null != v3WhiteCompsPrefix) {
                return v3WhiteCompsPrefix;
            }
            List<String> comps = new ArrayList<>();
            for (String compPrefix : prefixComponents.keySet()) {
                boolean enabled = SafeFormatUtils.safeParseBoolean(
                        VitaContext.getConfigCenter().getExpValue(SafeCollections.get(prefixComponents, compPrefix), "false"));
                if (enabled) {
                    comps.add(compPrefix);
                }
            }
            this.v3WhiteCompsPrefix = comps;
            return comps;
        }
    }
}
