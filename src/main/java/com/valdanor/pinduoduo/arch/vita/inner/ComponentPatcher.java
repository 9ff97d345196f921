/*
 * Contract for the patch stage: it takes finished download results and registers callbacks for
 * patch results.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.arch.vita.inner.download.ActionResult;

public interface ComponentPatcher {
    void onProcessResult(ActionResult actionResult);
    boolean canPatch(ResultCallback patchCallback);
    boolean isPatchRunning(ResultCallback callback);
}
