/*
 * Reads string A/B experiment values during startup. Until setApolloReady is called, values come
 * from a cold-start MMKV store and each requested key is queued in pendingExps. After that call,
 * values come from AbTestManager. setApolloReady sets the flag and drains the queue under the same
 * lock, then reads each queued key again so the store can be brought up to date. getExpFlag is a
 * boolean view that compares the value with "true".
 */
package com.valdanor.pinduoduo.startup;

import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpHelper {
    private static final Map<String, ExpModel> pendingExps = new HashMap<>();
    /**
     * Read without the lock on the fast path; volatile makes a set made under the lock visible to
     * other threads.
     */
    private static volatile boolean apolloReady = false;
    private static Boolean idleFlowControl = null;

    private static boolean isExpIdleEnabled() {
        if (idleFlowControl == null) {
            // The flow-control switch is read once; every later call reuses the cached Boolean.
            idleFlowControl = AbTestManager.getAbTest().isFlowControl("app_startup_add_ab_exp_in_idle_63600", false);
        }
        return NullUnboxGuard.unboxBoolean(idleFlowControl);
    }

    private static class ExpModel {
        public String key;
        public String defaultVal;

        public ExpModel(String key, String defaulVal) {
            this.key = key;
            this.defaultVal = defaulVal;
        }

        @Override
        public String toString() {
            return "ExpModel{" +
                    "key='" + key + '\'' +
                    ", defaultVal='" + defaultVal + '\'' +
                    '}';
        }
    }

    private static class ExpMmkvHolder {
        /**
         * The holder class is initialised on the first getExpMmkv call, so the store is opened
         * only when first needed.
         */
        private static final MmkvSharedPreferences expMmkv = MmkvFactory.openFromSource(
                ConfigType.Startup, "cold_startup_exp_mmkv_module", true);
    }

    private static MmkvSharedPreferences getExpMmkv() {
        return ExpMmkvHolder.expMmkv;
    }

    /**
     * Called once live A/B values can be read: later lookups serve them, and the keys asked for
     * during cold start are read again so their stored values are brought up to date.
     */
    public static void setApolloReady() {
        List<ExpModel> models;
        // Setting the flag and draining the queue under the lock that getExpValue uses to enqueue
        // means no key can be queued after this drain.
        synchronized (pendingExps) {
            apolloReady = true;
            models = new ArrayList<>(pendingExps.values());
            pendingExps.clear();
        }
        for (ExpModel model : models) {
            getExpValue(model.key, model.defaultVal);
        }
    }

    public static boolean getExpFlag(String key, boolean defaultVal) {
        // The default goes in as "true" or "false", and only an exact "true" value yields true.
        return SafeCollections.stringEquals("true", getExpValue(key, String.valueOf(defaultVal)));
    }

    public static String getExpValue(String key, String defaultVal) {
        if (TextUtils.isEmpty(key)) {
            return defaultVal;
        }

        if (apolloReady) {
            String exp = AbTestManager.getOptional().getValue(key, defaultVal);
            // The store is written only when the idle switch is on and the stored value differs
            // from the live one, which avoids redundant writes.
            if (isExpIdleEnabled() && !TextUtils.equals(getExpMmkv().getString(key, defaultVal), exp)) {
                getExpMmkv().putString(key, exp).apply();
            }
            return exp;
        } else {
            synchronized (pendingExps) {
                // The flag may have been set between the unlocked check and taking the lock;
                // calling again then takes the ready branch instead of queueing a key that would
                // never be drained.
                if (apolloReady) {
                    return getExpValue(key, defaultVal);
                }
                // A repeated key replaces the earlier entry, so the replay uses the latest
                // default.
                SafeCollections.put(pendingExps, key, new ExpModel(key, defaultVal));
            }
            return getExpMmkv().getString(key, defaultVal);
        }
    }
}
