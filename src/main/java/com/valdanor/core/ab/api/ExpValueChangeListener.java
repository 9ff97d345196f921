package com.valdanor.core.ab.api;

public interface ExpValueChangeListener extends ExpKeyChangeListener {
    @Override
    default void onExpKeyChange() {
    }
}
