package com.valdanor.basiccomponent.titan.info;

/**
 * Device identity passed to the deprecated Titan.onDeviceInfoChange, which only triggers an app
 * info refresh.
 */
@Deprecated
public class DeviceInfo {
}
