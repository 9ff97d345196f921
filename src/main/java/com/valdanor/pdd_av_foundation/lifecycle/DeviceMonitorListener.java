package com.valdanor.pdd_av_foundation.lifecycle;

/**
 * What the DeviceMonitor calls on its owner when the device state asks the camera to close.
 */
public interface DeviceMonitorListener {
    boolean onDeviceMonitor();
}
