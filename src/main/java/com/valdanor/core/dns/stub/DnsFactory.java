/*
 * Factory contract for three reporting collaborators: a chained request builder, a stats reporter,
 * and a dispatcher that filters and visits reports.
 */
package com.valdanor.core.dns.stub;

import com.valdanor.core.report.api.DnsRequestBuilder;
import com.valdanor.core.report.api.DnsStatsReporter;
import com.valdanor.core.report.api.ReportDispatcher;

public interface DnsFactory {
    /**
     * 创建上报请求的构建器
     */
    DnsRequestBuilder createRequestBuilder();

    /**
     * 创建统计数据上报对象
     */
    DnsStatsReporter createStatsReporter();

    /**
     * 创建上报分发对象
     */
    ReportDispatcher createEventListener();
}
