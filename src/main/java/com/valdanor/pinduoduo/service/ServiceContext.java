package com.valdanor.pinduoduo.service;

import android.content.Context;

/**
 * Application context of the app's service modules; set once at startup by SecureInitTask.
 */
public class ServiceContext {

    private static final ServiceContext INSTANCE = new ServiceContext();

    private volatile Context context;

    public static ServiceContext getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public Context getContext() {
        return context;
    }
}
