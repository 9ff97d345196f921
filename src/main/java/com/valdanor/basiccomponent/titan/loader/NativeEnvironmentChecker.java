package com.valdanor.basiccomponent.titan.loader;

import android.content.Context;

import com.valdanor.basiccomponent.titan.Titan;

/**
 * Whether the native side of titan can run in this process: its library must load.
 */
public class NativeEnvironmentChecker {
    /**
     * Loads the library if needed; false when it cannot be loaded.
     */
    public static boolean check(Context context) {
        return TitanSoLoader.load(context);
    }

    public static boolean isAvailable() {
        return TitanSoLoader.isSoLoaded();
    }

    public static boolean isSoLoaded() {
        return TitanSoLoader.isSoLoaded();
    }

    public static boolean loadSo() {
        return TitanSoLoader.load(Titan.getApplicationContext());
    }
}
