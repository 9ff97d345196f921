package com.valdanor.pinduoduo.secure;

import android.content.Context;

/**
 * Application context of the security module.
 */
public class SecureContext {

    private static volatile Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
