package com.valdanor.pinduoduo.basekit.thread.handler;

/**
 * Another name for ThreadUtils.
 */
public class MainThreadHandler extends ThreadUtils {
}
