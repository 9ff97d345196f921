package com.valdanor.pinduoduo.basekit.app;

/**
 * Placeholder AppInfo whose id and version are both the literal "dummy".
 */
public class DummyApp implements AppInfo {

  @Override
  public String getAppId() {
    return "dummy";
  }

  @Override
  public String getAppVersion() {
    return "dummy";
  }
}
