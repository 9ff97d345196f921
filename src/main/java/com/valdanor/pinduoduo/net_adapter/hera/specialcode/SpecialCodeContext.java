package com.valdanor.pinduoduo.net_adapter.hera.specialcode;

/**
 * Context handed to a special-code handler with the response; a handler that parks the call
 * keeps it with the call.
 */
public interface SpecialCodeContext {
}
