/*
 * Runnable subtype returned by the view-posting methods and passed to removeCallbacksWithView.
 */
package com.valdanor.pinduoduo.threadpool;

public interface ViewTask extends Runnable {
}
