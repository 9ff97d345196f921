/*
 * Process-wide singleton that answers questions about the core, SDK, Chromium version, user agent,
 * crash info and per-page data by asking a registered MecoShellProvider. Until
 * setMecoShellProvider is called, or after it is called with null, each getter returns a fallback:
 * an empty string, -1 for the SDK version, or null for the two maps. Most getters also catch an
 * Exception from the provider, log it at error level through MLog under TAG, and return the same
 * fallback. getMecoCrashInfo has no catch, so exceptions from its provider reach the caller.
 */
package meco.logger;

import java.util.Map;

public class MecoShell {

    public static final String TAG = "Meco.MecoShell";

    private static final MecoShell instance = new MecoShell();

    private MecoShell() {
    }

    public static MecoShell getInstance() {
        return instance;
    }

    /**
     * Null until registered. Every getter reads this field on each call, so a later registration
     * applies to all calls after it.
     */
    private MecoShellProvider mecoShellProvider;

    public void setMecoShellProvider(MecoShellProvider mecoShellProvider) {
        this.mecoShellProvider = mecoShellProvider;
    }

    /**
     * Unlike the other getters, this one has no try/catch, so an exception from getCrashInfo
     * propagates out.
     */
    public String getMecoCrashInfo() {
        if (mecoShellProvider != null) {
            return mecoShellProvider.getCrashInfo();
        }

        return "";
    }

    public String getMecoCoreVersion() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getMecoCoreVersion();
            } catch (Exception e) {
                MLog.e(TAG, "getMecoCoreVersion failed: ", e);
            }
        }

        return "";
    }

    public int getMecoSDKVersion() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getMecoSDKVersion();
            } catch (Exception e) {
                MLog.e(TAG, "getMecoSDKVersion failed: ", e);
            }
        }

        // Uses -1 as the fallback for both a missing provider and a failed lookup.
        return -1;
    }

    public String getChromiumVersion() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getChromiumVersion();
            } catch (Exception e) {
                MLog.e(TAG, "getChromiumVersion failed: ", e);
            }
        }

        return "";
    }

    public String getMecoUserAgent() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getMecoUserAgent();
            } catch (Exception e) {
                MLog.e(TAG, "getMecoUserAgent failed: ", e);
            }
        }

        return "";
    }

    public Map<String, Long> getPageCpuTimeMap() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getPageCpuTimeMap();
            } catch (Exception e) {
                MLog.e(TAG, "getPageCpuTimeMap failed: ", e);
            }
        }

        // The fallback here is null rather than an empty map, so callers must null-check before
        // iterating; the same holds for getCompExtraData.
        return null;
    }

    public Map<String, String> getCompExtraData() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getCompExtraData();
            } catch (Exception e) {
                MLog.e(TAG, "getCompExtraData failed: ", e);
            }
        }

        return null;
    }
}
