/*
 * Answers every trigger operation by only logging a warning that names the current process and the
 * call that is supported only on the main process. No method changes any state or passes work on,
 * so each call made through this trigger ends at the log line.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import android.support.annotation.NonNull;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.util.List;

public class NoopTrigger extends ContextTrigger {

    // just get process name
    private final AppTools appTools = Foundation.instance().appTools();
    private static final String NOOP_TAG = "PinRC.NoopTrigger";

    public NoopTrigger(@NonNull EventDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public void initialize() {
        Logger2.warn(NOOP_TAG,
                "Just support 'RemoteConfig.instance().clear()' on main process" +
                        ", cur: %s", appTools.processName());
    }

    @Override
    public void clearAll() {
        Logger2.warn(NOOP_TAG,
                "Just support 'RemoteConfig.instance().expAbClear()' on main process" +
                        ", cur: %s", appTools.processName());
    }

    @Override
    public void updateAb(String uid) {
        // The uid is only echoed in the log; nothing is stored or compared.
        Logger2.warn(NOOP_TAG,
                "Just support 'RemoteConfig.instance().onLoggingStateChanged()' " +
                        "on main process, cur %s, uid: %s",
                appTools.processName(), uid);
    }

    @Override
    public void updateExpKey(String pddConfig, boolean hasDaylyTrue) {
        // The received header value is logged in full but not split, checked or passed on.
        Logger2.warn(NOOP_TAG, "Just support return header on main process" +
                ", cur: %s, PDD-CONFIG: %s", appTools.processName(), pddConfig);
    }

    @Override
    public void onConfigCleared() {
        Logger2.warn(NOOP_TAG, "Just support updateABManually on main process, cur: %s",
                appTools.processName());
    }

    @Override
    public void onConfigUpdate(List<String> addKeys, Long newMonicaVersion, String uid) {
        Logger2.warn(NOOP_TAG, "Just support updateABExpManual on main process, cur: %s",
                appTools.processName());
    }

    @Override
    public void onKeyUpdate(String keyUpdated) {
        Logger2.warn(NOOP_TAG, "Just support updateConfigManually on main process, cur: %s",
                appTools.processName());
    }
}
