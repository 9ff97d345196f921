/*
 * Reads remote experiment values that steer patch loading, and mirrors one boolean experiment into
 * a marker file in the efix directory. The typed getters fall back to the caller's default when a
 * value is empty or unparseable. initInstrumentOptimizeAb syncs the file to the current value and
 * registers a listener. That listener updates the shared volatile flag and, when asked, the file.
 * isInstrumentOptFileExists reads the file once per process and then returns that flag.
 */
package com.android.efix.load;

import android.app.Application;
import android.app.PddActivityThread;
import android.text.TextUtils;

import com.android.efix.AdapterHolder;
import com.android.efix.EfixLog;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.io.File;

public class AbConfig {
    private static volatile boolean abInstrumentOptimize = false;
    private static final Object lock = new Object();
    /**
     * Set after the first check even if that check threw, so the file is read at most once per
     * process.
     */
    private static volatile boolean optFileChecked = false;

    public static boolean hasLoadMode() {
        // getIntExp also returns 0 for a missing or non-numeric value, so those count as no load
        // mode.
        return getLoadMode() != 0;
    }

    public static boolean hasExpValue() {
        // True for any non-empty value, even one that getLoadMode turns into 0, such as "abc".
        return !TextUtils.isEmpty(RemoteConfig.instance().getExpValue(AdapterHolder.getPatchInfo().getAbKey(), ""));
    }

    public static int getLoadMode() {
        return getIntExp(AdapterHolder.getPatchInfo().getAbKey(), 0);
    }

    public static boolean getBoolExp(String abKey, boolean defValue) {
        String defValueInner = defValue ? "true" : "false";
        // Only a case-insensitive "true" gives true, so "TRUE" is true and "1" is false.
        return "true".equalsIgnoreCase(RemoteConfig.instance().getExpValue(abKey, defValueInner));
    }

    public static int getIntExp(String abKey, int defValue) {
        String value = RemoteConfig.instance().getExpValue(abKey, "");
        // Null, empty text and text that parseInt rejects, such as "2.5", all give defValue.
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static void initInstrumentOptimizeAb() {
        boolean optOnByAb = AbTestManager.getBoolean("ab_efix_instrument_optimize_75908", false);
        // Synced before the listener is registered, so the file reflects the startup value even if
        // no change ever fires.
        syncInstrumentOptFile(optOnByAb);
        EfixLog.logInfoFormat("EfixAb", "initInstrumentOptimizeAb, value:%b", Boolean.valueOf(optOnByAb));
        listenInstrumentOptimizeAb(true);
    }

    public static void listenInstrumentOptimizeAb(final boolean syncFile) {
        AbTestManager.registerExpListener("ab_efix_instrument_optimize_75908", false, () -> onInstrumentOptimizeAbChanged(syncFile));
    }

    private static void onInstrumentOptimizeAbChanged(boolean syncFile) {
        // Once the one-time file check has run, isInstrumentOptFileExists returns this field, so
        // the change reaches its callers without another file read.
        abInstrumentOptimize = AbTestManager.getBoolean("ab_efix_instrument_optimize_75908", false);
        if (syncFile) {
            syncInstrumentOptFile(abInstrumentOptimize);
        }
        EfixLog.logInfoFormat("EfixAb", "init KEY_AB_INSTRUMENT_OPTIMIZE key change, %b", Boolean.valueOf(abInstrumentOptimize));
    }

    private static void syncInstrumentOptFile(boolean optOnByAb) {
        try {
            Application application = PddActivityThread.getApplication();
            StorageHelper helper = new StorageHelper(application);
            File optFile = new File(helper.getEfixDir(), "ab_efix_instrument_optimize_75908");
            if (optOnByAb) {
                if (!optFile.exists()) {
                    StorageHelper.createFileIfAbsent(optFile);
                }
            } else if (optFile.exists()) {
                StorageHelper.deleteFile(optFile);
            }
        } catch (Throwable th) {
        }
    }

    public static boolean isInstrumentOptFileExists() {
        // Double-checked locking: the second read inside the lock stops two threads that both saw
        // false from checking the file twice.
        if (!optFileChecked) {
            synchronized (lock) {
                if (!optFileChecked) {
                    try {
                        Application application = PddActivityThread.getApplication();
                        StorageHelper helper = new StorageHelper(application);
                        File optFile = new File(helper.getEfixDir(), "ab_efix_instrument_optimize_75908");
                        abInstrumentOptimize = optFile.exists();
                        EfixLog.logInfoFormat("EfixAb", "ist opt file exists:%b", Boolean.valueOf(abInstrumentOptimize));
                    } catch (Throwable th) {
                    }
                    optFileChecked = true;
                }
            }
        }
        return abInstrumentOptimize;
    }
}
