package com.valdanor.pinduoduo.threadpool;

import android.os.MessageQueue;

/**
 * Work run when the main looper goes idle; queueIdle returns true to stay registered.
 */
public interface MainIdleTask extends MessageQueue.IdleHandler {
}
