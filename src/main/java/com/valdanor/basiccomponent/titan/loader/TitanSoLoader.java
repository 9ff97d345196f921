package com.valdanor.basiccomponent.titan.loader;

import android.content.Context;
import android.util.Log;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.jni.Java2C;
import com.valdanor.core.log.Logger2;

/**
 * Loads the titan native library through the app delegate's loader. The library counts as loaded
 * only once a native method of it resolves, since a loader may report success without loading.
 */
public class TitanSoLoader {
    private static final String TAG = "Titan.SoLoader";
    public static final String LIB_NAME = "titan";
    private static volatile boolean soLoaded = false;

    public static boolean isSoLoaded() {
        return soLoaded;
    }

    public static synchronized boolean load(Context context) {
        if (soLoaded) {
            return true;
        }
        try {
            if (Titan.getAppDelegate().getSoLoader().load(context, LIB_NAME)) {
                Java2C.GetAbTestKeyList();
                soLoaded = true;
            }
        } catch (Throwable e) {
            Logger2.e(TAG, "load %s failed:%s", LIB_NAME, Log.getStackTraceString(e));
        }
        Logger2.i(TAG, "load %s result:%s", LIB_NAME, soLoaded);
        return soLoaded;
    }
}
