package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * Tag that QuickCall attaches to every request so the interceptors can tell a QuickCall request
 * from a plain okhttp one; AssembleInfoInterceptor adds one where it is missing.
 */
public class ConnectProfile {
}
