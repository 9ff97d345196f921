package com.valdanor.pinduoduo.net_base.hera.utils;

/**
 * The IP checks under the package name the reporting and DNS code use.
 */
public class IpAddressUtils extends com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils {
}
