package com.valdanor.core.ab.api;

public interface ExpListener extends ExpKeyChangeListener {
    @Override
    default void onExpKeyChange() {
    }

    @Override
    default void onExpValueChanged(String key, String value) {
        onChange(key, value);
        onExpKeyChange();
    }

    default void onChange(String key, String value) {
    }
}
