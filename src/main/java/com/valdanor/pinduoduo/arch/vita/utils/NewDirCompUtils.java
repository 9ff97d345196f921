/*
 * Decides, per component name, whether it uses the new component root directory, whether it should
 * be migrated there, and whether it is excluded from cleaning. The data comes from a JSON gray
 * model kept in the config center. All three public checks return false unless the Vita provider
 * reports changeCompRootDir and the name is non-empty. getNewDirCompGrayModel parses the model on
 * first use and registers a listener that re-parses it on every change of the config key. The
 * model merges static lists with entries whose experiment is on and caches the merged lists, so a
 * config change, which builds a new model, is what makes experiments be read again.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NewDirCompUtils {

    private static final String logTag = "Vita.NewDirCompUtils";
    private static final String configKey = "component.comp_use_new_dir_key_map";
    private static boolean initialized = false;
    /**
     * Volatile so that a model replaced from the config listener is seen by threads reading it
     * afterwards.
     */
    private static volatile NewDirCompGrayModel grayModel = null;

    /**
     * The blacklist is checked first, so a name that is also whitelisted is still rejected; after
     * that come the exact whitelist, then the prefix whitelist. Example: with prefixes ["pay."],
     * "pay.cart" matches and returns true, while "pay" returns false because
     * "pay".startsWith("pay.") is false.
     */
    public static boolean isNewDirComp(String compName) {
        if (!VitaContext.getVitaProvider().changeCompRootDir()) {
            return false;
        }

        if (TextUtils.isEmpty(compName)) {
            return false;
        }

        NewDirCompGrayModel compGrayModel = getNewDirCompGrayModel();
        if (compGrayModel == null) {
            return false;
        }

        List<String> newDirBlackListComps = compGrayModel.getNewDirBlackListComps();
        // 在黑名单中
        if (newDirBlackListComps.contains(compName)) {
            return false;
        }

        List<String> whiteComps = compGrayModel.getNewDirWhiteComps();
        // 在白名单中
        if (whiteComps.contains(compName)) {
            return true;
        }
        // 判断前缀白名单
        List<String> prefixWhiteComps = compGrayModel.getNewDirPrefixWhiteComp();
        Iterator iterator = SafeCollections.iterator(prefixWhiteComps);
        while (iterator.hasNext()) {
            String prefix = (String) iterator.next();
            // Empty prefixes are skipped because every string starts with "", so an empty entry
            // would match every name.
            if (!TextUtils.isEmpty(prefix) && compName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects names in the migrate blacklist and otherwise defers to isNewDirComp, so the
     * components to migrate are always a subset of the new-dir components. The provider,
     * empty-name and model checks run again inside isNewDirComp.
     */
    public static boolean isMigrateComp(String compName) {
        if (!VitaContext.getVitaProvider().changeCompRootDir()) {
            return false;
        }

        if (TextUtils.isEmpty(compName)) {
            return false;
        }

        NewDirCompGrayModel compGrayModel = getNewDirCompGrayModel();
        if (compGrayModel == null) {
            return false;
        }

        List<String> migrateBlackListComps = compGrayModel.getMigrateBlackListComps();
        if (migrateBlackListComps.contains(compName)) {
            return false;
        }

        return isNewDirComp(compName);
    }

    /**
     * Only the clean blacklist is consulted; the new-dir white and black lists play no part, so a
     * component can be clean-blacklisted without being a new-dir component.
     */
    public static boolean isCleanBlacklisted(String compName) {
        if (!VitaContext.getVitaProvider().changeCompRootDir()) {
            return false;
        }

        if (TextUtils.isEmpty(compName)) {
            return false;
        }

        NewDirCompGrayModel compGrayModel = getNewDirCompGrayModel();
        if (compGrayModel == null) {
            return false;
        }

        List<String> blackListComps = compGrayModel.getCleanBlackListComps();
        if (blackListComps.contains(compName)) {
            return true;
        }

        return false;
    }

    /**
     * The synchronized method and the initialized flag make the first load and the listener
     * registration happen once per process. The flag is set only after both steps, so a call that
     * throws before then leaves the next call to try again.
     */
    public static synchronized NewDirCompGrayModel getNewDirCompGrayModel() {
        if (!initialized) {
            refreshGrayModel();
            VitaContext.getConfigCenter().registerConfigListener(configKey, false, (key, value) -> {
                refreshGrayModel();
                Logger.i(logTag, configKey + " change");
            });
            initialized = true;
        }
        return grayModel;
    }

    /**
     * A missing config yields "{}", and a null parse result is replaced by an empty model, so
     * after the first load grayModel is never null.
     */
    private static void refreshGrayModel() {
        String json = VitaContext.getConfigCenter().getConfiguration(configKey,"{}");
        NewDirCompGrayModel model = JSONFormatUtils.fromJson(json, NewDirCompGrayModel.class);
        grayModel = model == null ? new NewDirCompGrayModel() : model;
    }

    /**
     * Gson fills these fields from the config JSON, and fields absent from the JSON keep their
     * empty initial collections. A key given as JSON null sets its field to null, which is why the
     * blacklist getters check for null.
     */
    public static class NewDirCompGrayModel {

        @SerializedName("new_dir_gray_components")
        private Map<String, String> grayComps = new HashMap<>();
        @SerializedName("new_dir_components")
        private List<String> newDirComps = new ArrayList<>();
        @SerializedName("new_dir_prefix_gray_components")
        private Map<String, String> prefixGrayComps = new HashMap<>();
        @SerializedName("new_dir_prefix_components")
        private List<String> prefixComps = new ArrayList<>();
        @SerializedName("new_dir_blacklist_components")
        private List<String> blackListComps = new ArrayList<>();
        @SerializedName("migrate_blacklist_components")
        private List<String> migrateBlackListComps = new ArrayList<>();
        @SerializedName("clean_blacklist_components")
        private List<String> cleanBlackList = new ArrayList<>();

        /**
         * Merged lists, built on the first getter call and then kept for this model's lifetime, so
         * each experiment is read once per model.
         */
        private List<String> newDirPrefixWhiteComp;
        private List<String> newDirWhiteComps;

        /**
         * Copies new_dir_components and appends each key of new_dir_gray_components whose
         * experiment key is on, with default false; entries with an empty experiment key are
         * skipped. Example: {"a":"exp_a","b":""} with exp_a on adds only "a".
         */
        public List<String> getNewDirWhiteComps() {
            if (newDirWhiteComps != null) {
                return newDirWhiteComps;
            }
            List<String> whiteComps = new ArrayList<>(newDirComps);
            for (Map.Entry<String, String> entry : grayComps.entrySet()) {
                String grayKey = entry.getValue();
                if (TextUtils.isEmpty(grayKey)) {
                    continue;
                }
                boolean abStatus = AbTestManager.getBoolean(grayKey, false);
                if (abStatus) {
                    whiteComps.add(entry.getKey());
                }
            }

            newDirWhiteComps = whiteComps;
            Logger.i(logTag, "newDirWhiteComps size: %s", SafeCollections.size(whiteComps));
            return newDirWhiteComps;
        }

        /**
         * Same merge as getNewDirWhiteComps, applied to new_dir_prefix_components and
         * new_dir_prefix_gray_components.
         */
        public List<String> getNewDirPrefixWhiteComp() {
            if (newDirPrefixWhiteComp != null) {
                return newDirPrefixWhiteComp;
            }
            List<String> whiteComps = new ArrayList<>(prefixComps);
            for (Map.Entry<String, String> entry : prefixGrayComps.entrySet()) {
                String grayKey = entry.getValue();
                if (TextUtils.isEmpty(grayKey)) {
                    continue;
                }
                boolean abStatus = AbTestManager.getBoolean(grayKey, false);
                if (abStatus) {
                    whiteComps.add(entry.getKey());
                }
            }
            newDirPrefixWhiteComp = whiteComps;
            Logger.i(logTag, "newDirPrefixWhiteComp size: %s", SafeCollections.size(whiteComps));
            return newDirPrefixWhiteComp;
        }

        /**
         * Returns a new empty list when the JSON set the field to null; otherwise it returns the
         * model's own list, so changing that list changes the model.
         */
        public List<String> getNewDirBlackListComps() {
            if (blackListComps == null) {
                return new ArrayList<>();
            }
            Logger.i(logTag, "blackListComps size: %s", SafeCollections.size(blackListComps));
            return blackListComps;
        }

        public List<String> getMigrateBlackListComps() {
            if (migrateBlackListComps == null) {
                return new ArrayList<>();
            }
            Logger.i(logTag, "migrate blacklist size: %s", SafeCollections.size(migrateBlackListComps));
            return migrateBlackListComps;
        }

        public List<String> getCleanBlackListComps() {
            if (cleanBlackList == null) {
                return new ArrayList<>();
            }
            Logger.i(logTag, "clean blacklist size: %s", SafeCollections.size(cleanBlackList));
            return cleanBlackList;
        }
    }
}
