/*
 * A lazily created process-wide singleton holding one mutable enabled flag, which starts as false.
 */
package com.valdanor.deliver.personal.user;

public class ConfigManager {
    private static volatile ConfigManager instance;

    public boolean enabled = false;
    public static ConfigManager getInstance() {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // instance, and the locked recheck stops two threads from each creating one.
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    private ConfigManager() {
    }
}
