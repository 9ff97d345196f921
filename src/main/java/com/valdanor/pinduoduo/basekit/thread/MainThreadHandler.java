package com.valdanor.pinduoduo.basekit.thread;

/**
 * Holds MainThreadHandler.ThreadUtils, another name for handler.ThreadUtils.
 */
public class MainThreadHandler {

    public static class ThreadUtils extends com.valdanor.pinduoduo.basekit.thread.handler.ThreadUtils {
    }
}
