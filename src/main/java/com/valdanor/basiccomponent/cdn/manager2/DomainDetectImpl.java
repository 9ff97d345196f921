/*
 * Probes a URL with a blocking request through QuickCall, using a 15000 ms timeout. It accepts the
 * URL only when the response body equals "pdd", ignoring case. A null response, a null or
 * different body, or any exception while building or executing the request yields false. The
 * failure cases that log do so before returning, and no exception reaches the caller.
 */
package com.valdanor.basiccomponent.cdn.manager2;

import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

public class DomainDetectImpl implements CdnUrlFilter {

    @Override
    public boolean accepts(String targetUrl) {
        try {
            long start = TimeUtil.now();
            QuickCall.Builder builder = QuickCall.ofSDK(targetUrl);
            builder.requestTimeout(15000L);
            Response<String> response = builder.build().execute(String.class);
            if (response == null) {
                Logger2.warn("Cdn.DomainDetectImpl", "detect response null, cost:%d, detectUrl:%s", TimeUtil.elapsedSince(start), targetUrl);
                return false;
            }
            String content = response.body();
            return "pdd".equalsIgnoreCase(content);
        } catch (Exception e) {
            Logger2.error("Cdn.DomainDetectImpl", "DomainDetectImpl#detect exception, detectUrl:%s, e:%s",
                    targetUrl, e.toString());
        }
        return false;
    }
}
