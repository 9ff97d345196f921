package com.valdanor.pinduoduo.basekit.thread.util;

/**
 * Another name for handler.ThreadUtils.
 */
public class ThreadUtils extends com.valdanor.pinduoduo.basekit.thread.handler.ThreadUtils {
}
