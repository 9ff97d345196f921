/*
 * Callbacks for the start and finish of a patch, each given a time.
 */
package com.valdanor.pinduoduo.vita.patch.listener;

public interface PatchListener {
    void onFinish(long time);

    void onStart(long time);
}
