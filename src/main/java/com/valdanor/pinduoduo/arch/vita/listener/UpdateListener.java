/*
 * Both callbacks must be implemented: one receives the keys of an update batch, the other a
 * per-component success flag and error code.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.component.ComponentKey;

import java.util.List;

public interface UpdateListener {

    void onUpdateBatch(List<ComponentKey> keys);

    void onUpdateResult(String componentKey, boolean success, int errorCode);
}
