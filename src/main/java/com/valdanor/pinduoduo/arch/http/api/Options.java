package com.valdanor.pinduoduo.arch.http.api;

/**
 * The per-call options under the name the call-factory API uses; the settings are those of
 * net_base's Options.
 */
public class Options extends com.valdanor.pinduoduo.net_base.hera.model.Options {
}
