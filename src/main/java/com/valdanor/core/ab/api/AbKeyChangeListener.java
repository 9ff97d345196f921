package com.valdanor.core.ab.api;

/**
 * Listener for A/B changes. Providers call onAbChanged(key, oldValue, newValue) (key null for a
 * global change); each default passes on to the next, shorter callback, so whichever one an
 * implementation overrides is reached.
 */
public interface AbKeyChangeListener {
    default void onAbChanged(String key, String oldValue, String newValue) {
        onABChanged(key, newValue);
    }

    default void onABChanged(String key, String value) {
        onABChanged();
    }

    default void onABChanged() {
        onAbChanged();
    }

    default void onAbChanged() {
        onChange();
    }

    default void onChange() {
    }
}
