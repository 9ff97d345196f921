package com.valdanor.pinduoduo.basekit.app;

/**
 * Placeholder AppInfo whose id, version and channel are all the literal "dummy".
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

  @Override
  public String getChannel() {
    return "dummy";
  }
}
