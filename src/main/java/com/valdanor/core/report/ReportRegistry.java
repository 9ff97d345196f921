package com.valdanor.core.report;

import com.valdanor.core.dns.stub.DnsFactory;
import com.valdanor.core.log.Logger;
import com.valdanor.core.report.api.ReportDispatcher;

/**
 * Holds the report provider, registered by class at startup. The report facades hand every report
 * to the dispatcher it creates.
 */
public class ReportRegistry {
    private static volatile Class<? extends DnsFactory> factoryClass;
    private static volatile ReportDispatcher dispatcher;

    public static void register(Class<? extends DnsFactory> clazz) {
        factoryClass = clazz;
        dispatcher = null;
    }

    /**
     * Null while no provider is registered or it cannot be created; the next call tries again.
     */
    public static ReportDispatcher getDispatcher() {
        ReportDispatcher current = dispatcher;
        Class<? extends DnsFactory> clazz = factoryClass;
        if (current == null && clazz != null) {
            try {
                current = clazz.newInstance().createEventListener();
                dispatcher = current;
            } catch (Exception e) {
                Logger.w("PddReport.ReportRegistry", e);
            }
        }
        return current;
    }
}
