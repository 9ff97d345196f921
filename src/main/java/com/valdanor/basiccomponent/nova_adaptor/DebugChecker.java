/*
 * Reads the app's BuildConfig.DEBUG by reflection once and caches it in debugFlag. A null context
 * or any reflection failure caches false, so later calls keep returning false even with a valid
 * context.
 */
package com.valdanor.basiccomponent.nova_adaptor;

import android.content.Context;

import java.lang.reflect.Field;

public class DebugChecker {

    private static Boolean debugFlag;

    public static boolean isDebug(Context context) {
        if (debugFlag == null) {
            try {
                if (context != null) {
                    // The class name comes from the package name; a package "a.b" looks up
                    // "a.b.BuildConfig".
                    Field f = Class.forName(context.getPackageName() + ".BuildConfig")
                            .getField("DEBUG");
                    f.setAccessible(true);
                    debugFlag = f.getBoolean(null);
                } else {
                    debugFlag = Boolean.FALSE;
                }
            } catch (Throwable e) {
                debugFlag = Boolean.FALSE;
            }
        }
        return debugFlag != null ? debugFlag : false;
    }
}
