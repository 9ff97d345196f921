/*
 * Reads two config flags on construction and registers a listener with AppLifecycle only when both
 * the caller's enable argument and the device monitor flag are true.
 */
package com.valdanor.pdd_av_foundation.lifecycle;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;

import java.lang.ref.WeakReference;

public class DeviceMonitor {

  private final boolean enabled;

  private final boolean deviceMonitorEnabled;

  private final boolean reportThrowEnabled;

  private final WeakReference<DeviceMonitorListener> owner;

  private final String label;

  private String tag;

  /**
   * Kept as an instance field so it stays strongly reachable while this monitor lives, since
   * AppLifecycle stores only a weak reference to it.
   */
  private AppLifecycle.Listener listener = new AppLifecycle.Listener() {

  };

  public DeviceMonitor(boolean enable, String label, DeviceMonitorListener caster) {
    deviceMonitorEnabled = BoolConfigShell.getInstance().getFlag("ab_enable_device_monitor_550", true);
    // Both flags are read once here into final fields, so later config changes do not affect this
    // instance.
    reportThrowEnabled = BoolConfigShell.getInstance().getFlag("ab_enable_report_throw_6270", true);
    this.enabled = enable && deviceMonitorEnabled;
    this.label = label;
    // Held weakly so the monitor does not keep its owner alive.
    this.owner = new WeakReference<>(caster);
    Logger2.info("DeviceMonitor", "enableDeviceMonitor = " + enabled);
    if(enabled) {
      AppLifecycle.addListener(listener);
    }
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

}
