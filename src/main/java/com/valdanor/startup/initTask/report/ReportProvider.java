/*
 * Supplies the report registry with its components: request builders come from ErrorEventTrack,
 * stats reporters from a stub factory, and the event listener is the PMMReport singleton.
 */
package com.valdanor.startup.initTask.report;

import com.valdanor.core.report.api.DnsRequestBuilder;
import com.valdanor.core.report.api.DnsStatsReporter;
import com.valdanor.core.report.api.ReportDispatcher;
import com.valdanor.core.dns.stub.DnsFactory;
import com.valdanor.core.dns.stub.StubDnsFactory;
import com.valdanor.pinduoduo.common.track.ErrorEventTrack;
import com.valdanor.pinduoduo.pmm.PMMReport;

public class ReportProvider implements DnsFactory {

    /**
     * Static, so one stub factory serves every ReportProvider instance.
     */
    private static final StubDnsFactory stubFactory = new StubDnsFactory();

    @Override
    public DnsRequestBuilder createRequestBuilder() {
        return ErrorEventTrack.create();
    }

    @Override
    public DnsStatsReporter createStatsReporter() {
        return stubFactory.createStatsReporter();
    }

    @Override
    public ReportDispatcher createEventListener() {
        return PMMReport.getInstance();
    }

}
