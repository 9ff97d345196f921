/*
 * Task type whose isNoLog default always returns true.
 */
package com.valdanor.pinduoduo.threadpool;

public interface NoLogRunnable extends ViewTask {
  default boolean isNoLog() {
    return true;
  }
}
