package com.valdanor.basiccomponent.iris;

/**
 * Forgets a download once its result is being delivered, so it no longer counts as running.
 */
public class IrisListenerCleaner {
    public static void clean(String irisId) {
        ConfigSwitch.forget(irisId);
    }
}
