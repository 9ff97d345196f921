/*
 * Forwards custom report parameters to one registered Callback2; listener is static, so every
 * instance, including the lazily created shared one, uses the same receiver.
 */
package com.valdanor.foundation.basekit.service;

import com.valdanor.core.report.params.CustomReportParams;

public class CallbackDispatcher {
    private static CallbackDispatcher instance;

    private static Callback2 listener;

    public CallbackDispatcher() {

    }

    public static CallbackDispatcher getInstance() {
        if (null == instance) {
            synchronized (CallbackDispatcher.class) {
                if (null == instance) {
                    instance = new CallbackDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any previous listener; passing null makes dispatch drop reports.
     */
    public void setListener(Callback2 listener) {
        this.listener = listener;
    }

    public void dispatch(CustomReportParams request) {
        // Reports sent before a listener is set are discarded.
        if (listener != null) {
            listener.visitCustomReport(request);
        }
    }


    public interface Callback2 {
        void visitCustomReport(CustomReportParams request);
    }

}
