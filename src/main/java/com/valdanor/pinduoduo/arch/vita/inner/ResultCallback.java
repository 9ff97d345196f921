/*
 * Single-method callback that hands an ActionResult to whoever implements it.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.arch.vita.inner.download.ActionResult;

public interface ResultCallback {
    void onResult(ActionResult result);

}
