/*
 * Hands out the app's AppInfo; while none is set, callers get one shared DummyApp, and an
 * exception is reported only on the call that creates it.
 */
package com.valdanor.pinduoduo.basekit.app;

import com.valdanor.core.log.Logger2;

public class PddAppHolder {
  private static AppInfo app;
  private static AppInfo fallbackApp;

  public static AppInfo getApp() {
    if (app == null) {
      if (fallbackApp == null) {
        fallbackApp = new DummyApp();
        Logger2.reportException("PddApp", new Exception("call PddApp.init() first"));
      }
      return fallbackApp;
    } else return app;
  }
}
