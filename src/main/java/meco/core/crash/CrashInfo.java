package meco.core.crash;

/**
 * GPU facts the kernel last reported (MecoReflectDelegate.onGpuInfoUpdate), for crash reports.
 */
public class CrashInfo {
    private static volatile String gpuInfo = "";

    public static void setGpuInfo(String glVendor, String glRenderer, String glVersion) {
        gpuInfo = glVendor + "|" + glRenderer + "|" + glVersion;
    }

    public static String getGpuInfo() {
        return gpuInfo;
    }
}
