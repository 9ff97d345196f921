/*
 * Holds one optional callback that symbolises a thread's native stack; without it, getLocalThread
 * returns null and isReady reports false.
 */
package com.valdanor.pinduoduo.apm.common;

/**
 * 离线堆栈解析
 *
 */
public class UnwindUtils {
  /**
   * Package-private and not volatile; init replaces any earlier callback.
   */
  static Callback callback;

  public static void init(Callback callback) {
    UnwindUtils.callback = callback;
  }

  public static String getLocalThread(int tid, String content) {
    Callback callback = UnwindUtils.callback;
    if (callback != null) {
      return callback.getLocalThread(tid, content);
    }
    return null;
  }

  public static boolean isReady() {
    return callback != null;
  }

  public static interface Callback {
    /**
     * 本地解析线程栈
     *
     * @param tid     线程id
     * @param content 已解析的本地栈
     * @return 符号化后的本地栈
     */
    String getLocalThread(int tid, String content);
  }
}
