package com.valdanor.pinduoduo.net_base.hera.util;

/**
 * The IP checks under the name this caller uses.
 */
public class IpUtil extends com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils {
}
