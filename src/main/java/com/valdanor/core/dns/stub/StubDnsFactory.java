/*
 * Implements the factory with no-op objects, so code that asks for reporting collaborators gets
 * working instances that record and send nothing. Each create call builds a fresh anonymous
 * instance. None of them holds state, so what a caller sets or passes in has no later effect.
 */
package com.valdanor.core.dns.stub;

import android.content.Context;

import com.valdanor.core.report.api.DnsRequestBuilder;
import com.valdanor.core.report.api.DnsStatsReporter;
import com.valdanor.core.report.api.ReportDispatcher;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.report.params.ResourceReportParams;

import java.util.Map;

public class StubDnsFactory implements DnsFactory {

    @Override
    public DnsRequestBuilder createRequestBuilder() {

        // Every setter returns this, so a chain such as setDomain(d).setTimeoutMs(500).send()
        // still compiles and runs; the values are dropped and send does nothing.
        return new DnsRequestBuilder() {

            @Override
            public DnsRequestBuilder setStatusCode(int statusCode) {
                return this;
            }

            @Override
            public DnsRequestBuilder setContext(Context context) {
                return this;
            }

            @Override
            public DnsRequestBuilder setServerIp(String serverIp) {
                return this;
            }

            @Override
            public DnsRequestBuilder putParam(String key, String value) {
                return this;
            }

            @Override
            public DnsRequestBuilder setExtras(Map<String, String> extras) {
                return this;
            }

            // Ends the chain without any network or logging work, so the builder is left usable
            // and nothing is reported.
            @Override
            public void send() {
            }

            @Override
            public DnsRequestBuilder setTimeoutMs(int timeoutMs) {
                return this;
            }

            @Override
            public DnsRequestBuilder setProtocol(String protocol) {
                return this;
            }

            @Override
            public DnsRequestBuilder setDomain(String domain) {
                return this;
            }
        };
    }

    @Override
    public DnsStatsReporter createStatsReporter() {
        // All three report overloads ignore the cost time and their maps, so null maps cause no
        // failure here.
        return new DnsStatsReporter() {

            @Override
            public void report(long costTime, Map<String, String> extra) {

            }

            @Override
            public void report(long costTime, Map<String, String> extra, Map<String, Float> stats) {

            }

            @Override
            public void report(long costTime, Map<String, String> extra, Map<String, String> resource, Map<String, Long> params) {

            }
        };
    }

    @Override
    public ReportDispatcher createEventListener() {
        // Both filters answer false, so a caller that checks shouldReport or shouldReportAt before
        // building a report skips it for every type, domain and percent.
        return new ReportDispatcher() {
            @Override
            public boolean shouldReport(ReportType type, String domain) {
                return false;
            }

            @Override
            public boolean shouldReportAt(ReportType type, long percent) {
                return false;
            }

            // The visit methods are empty; any params object passed in, null included, is accepted
            // and discarded.
            @Override
            public void visitCustomReport(CustomReportParams customReportParams) {
            }

            @Override
            public void visitApiReport(ApiReportParams apiReportParams) {
            }

            @Override
            public void visitErrorReport(ErrorReportParams errorReportParams) {
            }

            @Override
            public void visitResourceReport(ResourceReportParams resourceReportParams) {
            }
        };
    }
}
