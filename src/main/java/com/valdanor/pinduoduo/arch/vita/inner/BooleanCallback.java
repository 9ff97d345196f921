/*
 * Callback interface that hands one boolean result back to its caller.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

public interface BooleanCallback {
    void onResult(boolean result);
}
