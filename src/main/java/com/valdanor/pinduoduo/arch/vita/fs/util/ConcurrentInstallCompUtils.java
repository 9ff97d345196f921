/*
 * Decides whether a component may be installed concurrently, using a JSON gray-release config from
 * the config center. A debug build always allows it; otherwise a blacklist match denies, then an
 * exact white list or a prefix white list allows. The config is parsed on first use, and a
 * listener reparses it whenever the key changes, replacing the model so later checks see the new
 * lists.
 */
package com.valdanor.pinduoduo.arch.vita.fs.util;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConcurrentInstallCompUtils {
    private static final String TAG = "Vita.ConcurrentInstallCompUtils";

    private static final String CONFIG_KEY = "component.open_concurrent_install_comps";

    /**
     * Read and written only inside the synchronized getCompGrayModel.
     */
    private static boolean initialized;
    /**
     * Written on first load and again by the config listener; volatile so readers see the
     * replacement.
     */
    private static volatile CompGrayModel grayModel;

    /**
     * 支持模糊匹配, 两种格式:
     * 1. 数组格式：精确到具体的组件unique name
     * "components": ["libplugin-audiomix-ui", "libplugin-badge-ui"]
     * <p>
     * 2. 前缀格式: 例如 "prefix_components": ["share-"] ===》 只要组件以share-开头即可
     */
    public static boolean isConcurrentInstallEnabled(String compKey) {
        if (AppBuildConfig.debugMode) {
            return true;
        }
        if (TextUtils.isEmpty(compKey)) {
            return false;
        }
        CompGrayModel model = getCompGrayModel();
        if (model == null) {
            return false;
        }

        // The blacklist is checked first, so a key on both lists is denied.
        List<String> blackList = model.getBlackListComps();
        if (blackList.contains(compKey)) {
            return false;
        }

        List<String> whiteComps = model.getWhiteComps();
        if (whiteComps.contains(compKey)) {
            return true;
        }
        // 前缀匹配
        List<String> prefixWhiteComp = model.getPrefixWhiteComp();
        // For example, prefix "share-" matches "share-panel"; empty prefixes are skipped because
        // every key starts with an empty string.
        Iterator iterator = SafeCollections.iterator(prefixWhiteComp);
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (!TextUtils.isEmpty(key) && compKey.startsWith(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so the listener is registered only once; the model is loaded before
     * registering, and initialized is set last.
     */
    public static synchronized CompGrayModel getCompGrayModel() {
        if (!initialized) {
            loadGrayModel();
            VitaContext.getConfigCenter().registerConfigListener(CONFIG_KEY, false, (key, value) -> {
                loadGrayModel();
                Logger2.logI(TAG, "component.open_concurrent_install_comps change");
            });
            initialized = true;
        }
        return grayModel;
    }

    private static void loadGrayModel() {
        // A missing config defaults to an empty JSON object, giving empty lists and so no
        // component enabled outside debug builds.
        String value = VitaContext.getConfigCenter().getConfiguration(CONFIG_KEY, "{}");
        CompGrayModel model = JSONFormatUtils.fromJson(value, CompGrayModel.class);
        // A null parse result still yields an empty model, so grayModel is non-null after any
        // load.
        grayModel = model != null ? model : new CompGrayModel();
    }


    /**
     * Gson-bound config; each gray map takes a component key or prefix to an AB key, and that
     * entry joins the white list only when the AB key is true.
     */
    public static class CompGrayModel {
        @SerializedName("gray_components")
        private Map<String, String> grayComps = new HashMap<>();

        @SerializedName("components")
        private List<String> comps = new ArrayList<>();

        @SerializedName("prefix_gray_components")
        private Map<String, String> prefixGrayComps = new HashMap<>();

        @SerializedName("prefix_components")
        private List<String> prefixComps = new ArrayList<>();

        @SerializedName("blacklist_components")
        private List<String> blackListComps = new ArrayList<>();

        /**
         * Both merged lists are built on first access and kept for the model's life, so AB results
         * stay fixed until a config change loads a new model.
         */
        private List<String> whiteComps;
        private List<String> prefixWhiteComp;

        // 合并组合数组
        public List<String> getWhiteComps() {
            if (whiteComps != null) {
                return whiteComps;
            }
            List<String> result = new ArrayList<>(comps);
            for (Map.Entry<String, String> entry : grayComps.entrySet()) {
                String grayKey = entry.getValue();
                if (!TextUtils.isEmpty(grayKey) && AbTestManager.getBoolean(grayKey, false)) {
                    result.add(entry.getKey());
                }
            }
            whiteComps = result;
            Logger2.logI(TAG, "whiteComps size: %s", SafeCollections.size(whiteComps));
            return whiteComps;
        }

        public List<String> getPrefixWhiteComp() {
            if (prefixWhiteComp != null) {
                return prefixWhiteComp;
            }

            List<String> result = new ArrayList<>(prefixComps);
            for (Map.Entry<String, String> entry : prefixGrayComps.entrySet()) {
                String grayKey = entry.getValue();
                if (!TextUtils.isEmpty(grayKey) && AbTestManager.getBoolean(grayKey, false)) {
                    result.add(entry.getKey());
                }
            }
            prefixWhiteComp = result;
            Logger2.logI(TAG, "prefixWhiteComp size: %s", SafeCollections.size(prefixWhiteComp));
            return prefixWhiteComp;
        }

        public List<String> getBlackListComps() {
            // Gson assigns null for an explicit JSON null, in which case a fresh empty list is
            // returned.
            if (blackListComps == null) {
                return new ArrayList<>();
            }
            Logger2.logI(TAG, "blackListComps size: %s", SafeCollections.size(blackListComps));
            return blackListComps;
        }
    }
}
