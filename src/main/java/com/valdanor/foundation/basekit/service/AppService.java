package com.valdanor.foundation.basekit.service;

/**
 * An app-wide service that ServiceManager creates once per class and keeps for the process. The
 * hooks do nothing unless a service overrides them.
 */
public abstract class AppService {

    /**
     * Called by ServiceManager once, right after the instance is created.
     */
    public void init() {
        onCreate();
    }

    protected void onCreate() {
    }

    protected void onDestroy() {
    }

    public void onForeground() {
    }

    public void onBackground() {
    }

    public void onLogin() {
    }

    public void onLogout() {
    }
}
