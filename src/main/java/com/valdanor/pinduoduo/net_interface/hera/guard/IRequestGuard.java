package com.valdanor.pinduoduo.net_interface.hera.guard;

import java.util.List;
import java.util.Map;

/**
 * Sees every request's headers and URL just before it is sent.
 */
public interface IRequestGuard {
    void monitorBeforeSendRequest(Map<String, List<String>> headers, String url, Map<String, String> bizExtraMap);
}
