/*
 * Stores one long per account in a key-value store named "app_splash". The setter writes the value
 * as a decimal string under a fixed prefix plus the current account id, and the getter reads it
 * back and parses it. getCache opens the store on its first call and returns the same instance on
 * later calls. Like the rest of the package, each method returns early when PatchProxy reports the
 * call as handled.
 */
package com.valdanor.deliver.splash;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.foundation.basekit.account.AccountManager;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;

public class SplashFrequencyCache {

    private static final String SPLASH_FREQUENCY_TIME = "splash_frequency_time";

    public static PatchInvoker efixHandle;
    /**
     * Filled by getCache on first use. Code inside this class should call getCache rather than
     * read this field directly.
     */
    private static MmkvSharedPreferences cache;

    static MmkvSharedPreferences getCache() {
        PatchResult patchResult = PatchProxy.invoke(null, efixHandle, true, 2353);
        if (patchResult.handled) return (MmkvSharedPreferences) patchResult.result;


        if (cache == null) {
            cache = MmkvFactory.open("app_splash", true);
        }
        return cache;
    }

    public static long getSplashFrequencyTime() {
        PatchResult patchResult = PatchProxy.invoke(null, efixHandle, true, 2355);
        if (patchResult.handled) return (long) patchResult.result;

        // For example, if the account id is 42, the key is "splash_frequency_time42". Each account
        // therefore keeps its own value, and a missing key falls back to "0", which reads as 0.
        String key = SPLASH_FREQUENCY_TIME + AccountManager.getInstance().getAccount().getId();
        String timeStr = getCache().getString(key, "0");
        return SafeFormatUtils.safeParseLong(timeStr);
    }

    public static void setSplashFrequencyTime(long frequencyTime) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{frequencyTime}, null, efixHandle, true, 2358);
        if (patchResult.handled) return;

        String key = SPLASH_FREQUENCY_TIME + AccountManager.getInstance().getAccount().getId();
        // The value is written as a string so that the getter's string read and parse return the
        // same number.
        getCache().putString(key, String.valueOf(frequencyTime));
    }

}
