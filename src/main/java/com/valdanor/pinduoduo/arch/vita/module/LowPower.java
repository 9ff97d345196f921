package com.valdanor.pinduoduo.arch.vita.module;

/**
 * The app's low-power state. Vita pauses its file work while the app is in low power.
 */
public interface LowPower {

    boolean isLowPower();

    void setAppLowPower(boolean lowPower);

    void addListener(Listener listener);

    interface Listener {
        void onLowPowerChanged(boolean lowPower);
    }
}
