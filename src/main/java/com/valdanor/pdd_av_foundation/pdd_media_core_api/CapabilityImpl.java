package com.valdanor.pdd_av_foundation.pdd_media_core_api;

/**
 * Registered through ImplRegistry.capabilityImpl and needs a no-arg constructor for newInstance.
 * isSupported is read by AppLifecycle as "the app is in the background".
 */
public interface CapabilityImpl {

    boolean isSupported();

    CapabilityInfo getCapabilities();

    /** Memory of the process in MB, as the camera reports it. */
    DeviceProfile getProfile();

    String getVersion();

    class CapabilityInfo {
        public float cpuUsage;
    }

    class DeviceProfile {
        public float javaHeap;
        public float nativeHeap;
        public float code;
        public float stack;
        public float graphics;
        public float privateOther;
        public float system;
        public float totalPss;
        public float totalMem;
    }
}
