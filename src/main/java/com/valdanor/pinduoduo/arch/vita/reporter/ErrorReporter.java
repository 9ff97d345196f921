package com.valdanor.pinduoduo.arch.vita.reporter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports caught throwables and unexpected states of the vita module.
 */
public interface ErrorReporter {
    void onCaughtThrowable(Throwable e);

    void onCaughtThrowable(String tag, String compId, Throwable e);

    void onUnexpected(String tag, Map<String, String> param);

    default void onUnexpected(String tag) {
        onUnexpected(tag, new HashMap<>());
    }

    void onCompUnexpected(String tag, String compId, Map<String, String> params);

    default void onCompUnexpected(String tag, String compId) {
        onCompUnexpected(tag, compId, new HashMap<>());
    }
}
