package com.valdanor.foundation.basekit.application;

/**
 * Called by the home page once its content has drawn; starts the startup stages.
 */
public class PageReadyHelper {

    public static void reportReady() {
        StartupComponentManager.onHomeRendered();
    }
}
