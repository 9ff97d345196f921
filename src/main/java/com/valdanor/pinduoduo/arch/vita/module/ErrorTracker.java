package com.valdanor.pinduoduo.arch.vita.module;

import java.util.Map;

/**
 * Reports vita errors by code, optionally tied to a component, with a message and extra fields.
 */
public interface ErrorTracker {

    void report(String componentName, int errorCode, String errorMsg, Map<String, String> extraParams);

    default void report(int errorCode) {
        report(null, errorCode, null, null);
    }

    default void report(int errorCode, String errorMsg) {
        report(null, errorCode, errorMsg, null);
    }

    default void report(String componentName, int errorCode, String errorMsg) {
        report(componentName, errorCode, errorMsg, null);
    }

    default void reportWithTags(String componentName, int errorCode, String errorMsg, Map<String, String> tags) {
        report(componentName, errorCode, errorMsg, tags);
    }

    /** A file or database lock that could not be taken in time; biz names the operation. */
    default void fileLock(int errorCode, String biz) {
        report(null, errorCode, biz, null);
    }

    default void track(int errorCode, String errorMsg, Map<String, String> extraParams) {
        report(null, errorCode, errorMsg, extraParams);
    }

    default void track(String componentName, int errorCode) {
        report(componentName, errorCode, null, null);
    }

    default void track(String componentName, int errorCode, String errorMsg) {
        report(componentName, errorCode, errorMsg, null);
    }

    default void track(String componentName, int errorCode, String errorMsg, Map<String, String> extraParams) {
        report(componentName, errorCode, errorMsg, extraParams);
    }

    default void reportError(String componentName, int errorCode, String errorMsg) {
        report(componentName, errorCode, errorMsg, null);
    }

    default void reportErrorWithExtra(String componentName, int errorCode, String errorMsg, Map<String, String> extraParams) {
        report(componentName, errorCode, errorMsg, extraParams);
    }
}
