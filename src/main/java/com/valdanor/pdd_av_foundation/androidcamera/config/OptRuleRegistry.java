/*
 * Stores locally defined option rules grouped by a condition key and copies the values of matching
 * rules into option maps owned by the caller. Keys have the form scene|level, where either part
 * may be the wildcard *. applyRules walks the keys in a fixed order, and for each key it applies
 * the rules whose brand, model and device id lists accept the current device. Values are merged
 * with putAll, so a rule applied later overwrites earlier values for the same option key.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OptRuleRegistry {
    /**
     * Maps a condition string to its rules in the order they were added; one key can hold several
     * rules.
     */
    private Map<String, ArrayList<OptRule>> rulesByKey;

    public OptRuleRegistry() {
        rulesByKey = new HashMap<>();
    }

    public static class OptRule {
        public Map<String, String> stringValues;
        public Map<String, Integer> intValues;
        public String condition; // scene|level

        public List<String> brands;
        public List<String> models;
        public List<String> deviceIds;

        public OptRule() {
            stringValues = new HashMap<>();
            intValues = new HashMap<>();
            condition = "";
        }
    }

    public void addRule(OptRule rule) {
        // An empty condition is never among the keys applyRules visits, so such rules are dropped.
        if (rule == null || TextUtils.isEmpty(rule.condition)) {
            return;
        }

        ArrayList<OptRule> rules;
        if (rulesByKey.containsKey(rule.condition)) {
            rules = SafeCollections.get(rulesByKey, rule.condition);
        } else {
            rules = new ArrayList<>();
        }
        rules.add(rule);
        SafeCollections.put(rulesByKey, rule.condition, rules);

        logRule(rule, false);
    }

    public void applyRules(RemoteOptTable.DeviceProfile profile,
                           HashMap<String, Integer> intOpts, HashMap<String, String> stringOpts) {

        if (!NullUnboxGuard.unboxBoolean(isValidProfile(profile))) {
            Logger2.log("CameraOptConfig", "verifyExpRequestNode fail");
            return;
        }

        // Starts the two-level walk with an empty prefix; for scene live and level 2 the keys
        // visited are *, *|*, *|2, live, live|*, live|2, so live|2 rules are applied last and win.
        applyRulesAtLevel("", 1, profile, intOpts, stringOpts);
    }

    private void applyRulesAtLevel(String prefix, int level,
                                   RemoteOptTable.DeviceProfile profile,
                                   HashMap<String, Integer> intOpts, HashMap<String, String> stringOpts) {

        ArrayList<String> keys = null;
        switch (level) {
            case 1: {
                keys = new ArrayList<>(Arrays.asList(
                        "*",
                        profile.scene
                ));

                break;
            }

            case 2: {
                keys = new ArrayList<>(Arrays.asList(
                        prefix + "*",
                        prefix + profile.level
                ));

                break;
            }
        }

        // Only levels 1 and 2 produce keys, so the recursion from level 2 into level 3 stops here.
        if (keys == null) {
            return;
        }

        Iterator iterator = SafeCollections.iterator(keys);
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            applyRulesForKey(key, profile, intOpts, stringOpts);
            // The trailing | turns a scene key into the prefix of its level keys, e.g. live
            // becomes live| and then live|* and live|2.
            applyRulesAtLevel(key + "|", level + 1, profile, intOpts, stringOpts);
        }
    }

    private void applyRulesForKey(String key, RemoteOptTable.DeviceProfile profile,
                                  HashMap<String, Integer> intOpts, HashMap<String, String> stringOpts) {

        if (!rulesByKey.containsKey(key)) {
            return;
        }

        ArrayList<OptRule> rules = SafeCollections.get(rulesByKey, key);
        // Within one key, matching rules run in the order they were added, so a later rule
        // overrides an earlier one for the same option.
        for (int i = 0; i < SafeCollections.size(rules); i++) {
            if (!matchesRule(profile, SafeCollections.getAt(rules, i))) {
                continue;
            }

            stringOpts.putAll(SafeCollections.getAt(rules, i).stringValues);
            intOpts.putAll(SafeCollections.getAt(rules, i).intValues);

            logRule(SafeCollections.getAt(rules, i), true);
        }
    }

    /**
     * Brand and model must be non-empty because matchesRule lowercases them without a null check.
     */
    private Boolean isValidProfile(RemoteOptTable.DeviceProfile profile) {
        return profile != null &&
                !TextUtils.isEmpty(profile.scene) &&
                (profile.level == 1 || profile.level == 2) &&
                !TextUtils.isEmpty(profile.brand) &&
                !TextUtils.isEmpty(profile.model);
    }

    private boolean matchesRule(RemoteOptTable.DeviceProfile profile, OptRule rule) {
        // An absent or empty list sets no limit. The device's brand, model and id are lowercased
        // before an exact contains, so list entries match only if written in lowercase.
        if (rule.brands != null && !rule.brands.isEmpty() && !rule.brands.contains(profile.brand.toLowerCase())) {
            return false;
        }

        if (rule.models != null && !rule.models.isEmpty() && !rule.models.contains(profile.model.toLowerCase())) {
            return false;
        }

        // A device with no id never passes a rule that lists ids.
        if (rule.deviceIds != null && !rule.deviceIds.isEmpty() && (TextUtils.isEmpty(profile.deviceId) || !rule.deviceIds.contains(profile.deviceId.toLowerCase()))) {
            return false;
        }

        return true;
    }

    /**
     * Insert logs come from addRule and match logs from applyRulesForKey; device id lists are not
     * printed.
     */
    private void logRule(OptRule rule, boolean isMatch) {
        String prefix = "[InsertConfig]";
        if (isMatch) {
            prefix = "[MatchConfig]";
        }

        Logger2.log("CameraOptConfig", prefix + "=======================");
        Logger2.log("CameraOptConfig", prefix + "conditions: " + rule.condition);
        if (rule.brands != null) {
            Logger2.log("CameraOptConfig", prefix + "brand: " + rule.brands);
        }

        if (rule.models != null) {
            Logger2.log("CameraOptConfig", prefix + "model: " + rule.models);
        }

        Logger2.log("CameraOptConfig", prefix + "--------");
        for (String key : rule.stringValues.keySet()) {
            Logger2.log("CameraOptConfig", prefix + key + " : " + SafeCollections.get(rule.stringValues, key));
        }
        for (String key : rule.intValues.keySet()) {
            Logger2.log("CameraOptConfig", prefix + key + " : " + SafeCollections.get(rule.intValues, key));
        }
    }
}
