/*
 * Callback that receives the CleanResult when a clean run reports back.
 */
package com.valdanor.pinduoduo.arch.vita.cleaner;

public interface CleanCallback {
    void onCleanResult(CleanResult result);
}
