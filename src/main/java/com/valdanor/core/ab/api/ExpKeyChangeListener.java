package com.valdanor.core.ab.api;

/**
 * Listener for one experiment key. Providers call onExpValueChanged; by default it ends in
 * onExpKeyChange, so a lambda or any of the sub-interfaces' callbacks is reached.
 */
public interface ExpKeyChangeListener {
    void onExpKeyChange();

    default void onExpValueChanged(String key, String value) {
        onExpKeyChange();
    }
}
