/*
 * Contract for starting, cancelling and resetting a clean, with outcomes delivered through a
 * CleanCallback.
 */
package com.valdanor.pinduoduo.arch.vita.cleaner;

import java.util.Map;

public interface CleanController {
    void startClean(CleanCallback callback);
    void cancelClean(CleanCallback callback);
    void clearCleanRecord(CleanCallback callback);
    Map<String,Long> getCleanRecord();
}
