/*
 * Global service interface for adding and removing a_2 listeners, offering an int-returning and a
 * boolean-returning register form.
 */
package com.valdanor.pinduoduo.push.statusbar;

import com.valdanor.router.GlobalService;

public interface IStatusBarDetectManager extends GlobalService {
  int registerStateListenerNew(a_2 statusBarStateListener);
  boolean registerStateListener(a_2 statusBarStateListener);
  void unRegisterStateListener(a_2 statusBarStateListener);

  public final String STATUSBAR_DETECT_INTERFACE = "StatusBarDetectManager";
}
