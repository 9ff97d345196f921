package com.valdanor.core.ab.api;

public interface ExpChangeListener extends ExpKeyChangeListener {
    @Override
    default void onExpKeyChange() {
    }
}
