package com.valdanor.pinduoduo.net_base.hera.utils;

/**
 * The URL helpers under the package name the reporting and DNS code use.
 */
public class UrlUtils2 extends com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2 {
}
