/*
 * Wires reporting at startup: init makes the PmmReporter singleton the callback listener, creating
 * it and its PMMReport link, then registers ReportProvider with the report registry.
 */
package com.valdanor.startup.initTask.report;

import android.app.Application;

import com.valdanor.core.report.ReportRegistry;
import com.valdanor.foundation.basekit.service.CallbackDispatcher;
import com.valdanor.startup.initTask.InitTask;

public class ReportInitializer implements InitTask {

    @Override
    public void init(Application application) {
        CallbackDispatcher.getInstance().setListener(PmmReporter.getInstance());
        ReportRegistry.register(ReportProvider.class);
    }
}
