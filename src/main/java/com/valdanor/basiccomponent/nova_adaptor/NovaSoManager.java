/*
 * Loads the two native libraries the adaptor needs through a caller-supplied delegate, c++_shared
 * first and then NovaAdaptor. It records success in a static flag that only ever becomes true.
 */
package com.valdanor.basiccomponent.nova_adaptor;

import android.content.Context;
import android.util.Log;

import com.valdanor.core.log.Logger;

public class NovaSoManager {

    private static boolean loaded;

    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean loadLibraries(Context context, NovaAdaptorDelegate delegate) {
        if (delegate == null) {
            Logger.w("NovaSoManager", "delegate is null");
            return false;
        }
        try {
            boolean c = delegate.loadLibrary(context, "c++_shared");

            // The second load runs even if the first returned false; success needs both to return
            // true.
            boolean nova = delegate.loadLibrary(context, "NovaAdaptor");
            if (c && nova) {
                loaded = true;
                return true;
            }
        } catch (Throwable e) {
            // A throwing delegate gives false and leaves loaded unchanged.
            Logger.e("NovaSoManager", "load lib exception:%s", Log.getStackTraceString(e));
        }

        return false;

    }
}
