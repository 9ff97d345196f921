package com.valdanor.testing;

import com.valdanor.core.dns.stub.DnsFactory;
import com.valdanor.core.report.api.DnsRequestBuilder;
import com.valdanor.core.report.api.DnsStatsReporter;
import com.valdanor.core.report.api.ReportDispatcher;
import com.valdanor.core.report.params.CustomReportParams;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The report provider (ReportRegistry.register(RecordingReports.class)): keeps the custom reports
 * sent.
 */
public class RecordingReports implements DnsFactory {
    public static final List<CustomReportParams> CUSTOM = new CopyOnWriteArrayList<>();

    @Override
    public DnsRequestBuilder createRequestBuilder() {
        return null;
    }

    @Override
    public DnsStatsReporter createStatsReporter() {
        return null;
    }

    @Override
    public ReportDispatcher createEventListener() {
        return (ReportDispatcher) Proxy.newProxyInstance(ReportDispatcher.class.getClassLoader(),
                new Class[]{ReportDispatcher.class}, (proxy, method, args) -> {
                    if (method.getName().equals("visitCustomReport")) {
                        CUSTOM.add((CustomReportParams) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
    }
}
