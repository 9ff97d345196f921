/*
 * Reads boolean A/B switches during startup. Before setReady, a value comes from a cold-start MMKV
 * store and its key is queued in pendingAbModels. After setReady, the value comes from
 * AbTestManager, and when the idle flow-control switch is on, a differing value is written back to
 * the store. setReady sets the flag and drains the queue under one lock, then replays each key
 * through getAb. Any Throwable during a lookup is logged and yields the caller's default.
 */
package com.valdanor.pinduoduo.startup;

import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartupAbHelper {
    private static Boolean idleFlowControl = null;

    private static boolean isAbIdleEnabled() {
        if (idleFlowControl == null) {
            idleFlowControl = AbTestManager.getAbTest().isFlowControl("app_startup_add_ab_exp_in_idle_63600", false);
        }
        return NullUnboxGuard.unboxBoolean(idleFlowControl);
    }

    public static class AbModel {
        public String abKey;
        public boolean defaultValue;

        public AbModel(String ab, boolean defaultFlag) {
            this.abKey = ab;
            this.defaultValue = defaultFlag;
        }

        @Override
        public String toString() {
            return "AbModel{" +
                    "abKey='" + abKey + '\'' +
                    ", defaultValue=" + defaultValue +
                    '}';
        }
    }

    private static final Map<String, AbModel> pendingAbModels = new HashMap<>();
    private static volatile boolean ready = false;

    private static class MmkvHolder {
        private static final MmkvSharedPreferences startupMmkv = MmkvFactory.open(
                "multi_process_cold_start", true);
    }

    @Deprecated
    public static boolean getAbWithMmkv(String ab, boolean defaultFlag, boolean update) {
        if (TextUtils.isEmpty(ab)) {
            return defaultFlag;
        }

        try {
            MmkvSharedPreferences mmkv = getStartupMmkv();
            // Unlocked fast check; ready is volatile, so a value set in setReady is seen here.
            if (!ready) {
                boolean cachedValue = mmkv.getBoolean(ab, defaultFlag);

                boolean readyNow;
                // The flag is checked again under the lock so that a key is queued only when
                // setReady has not yet drained the queue.
                synchronized (pendingAbModels) {
                    readyNow = ready;
                    if (!readyNow) {
                        pendingAbModels.put(ab, new AbModel(ab, defaultFlag));
                    }
                }
                if (readyNow) {
                    // setReady ran in between, so the recursive call serves the live value
                    // instead.
                    return getAbWithMmkv(ab, defaultFlag, update);
                }
                // log whether the cached value matches the live A/B value
                if (ProviderHolder.getProvider().isEnabled()) {
                    if (cachedValue == AbTestManager.getAbTest().isFlowControl(ab, defaultFlag)) {
                        Logger2.c("StartupAbHelper", "getAb from mmkv [%s] is same as ab from apollo", ab);
                    } else {
                        Logger2.c("StartupAbHelper", "getAb from mmkv [%s] is not same as ab from apollo", ab);
                    }
                    return cachedValue;
                }

                return cachedValue;
            } else {
                boolean abTag = AbTestManager.getAbTest().isFlowControl(ab, defaultFlag);
                // Writes only on a difference and only with the idle switch on, so repeated reads
                // of an unchanged switch cause no store writes.
                if (isAbIdleEnabled() && (mmkv.getBoolean(ab, defaultFlag) != abTag)) {
                    mmkv.putBoolean(ab, abTag).apply();
                }

                return abTag;
            }
        } catch (Throwable ignore) {
            Logger2.c("StartupAbHelper", ignore);
            // Catching Throwable means a failure in the store or the A/B lookup never escapes; the
            // caller gets defaultFlag.
            return defaultFlag;
        }
    }

    public static boolean getAb(String ab, boolean defaultFlag) {
        return getAbWithMmkv(ab, defaultFlag, true);
    }

    /**
     * Called once live A/B values can be read: later lookups serve them, and the keys asked for
     * during cold start are read again so their stored values are brought up to date.
     */
    public static void setReady() {
        // Replayed lookups run outside the lock; they take the ready branch and refresh the stored
        // values for the next cold start.
        List<AbModel> models;
        synchronized (pendingAbModels) {
            ready = true;
            models = new ArrayList<>(pendingAbModels.values());
            pendingAbModels.clear();
        }
        for (AbModel model : models) {
            getAb(model.abKey, model.defaultValue);
        }
    }

    private static MmkvSharedPreferences getColdStartMmkv() {
        return MmkvHolder.startupMmkv;
    }

    private static MmkvSharedPreferences getStartupMmkv() {
        return getColdStartMmkv();
    }
}
