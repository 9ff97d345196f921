package meco.logger;

import java.util.Map;

/**
 * Kernel facts MecoShell hands to crash reports and the user agent.
 */
public interface MecoShellProvider {

    String getMecoUserAgent();

    Map<String, String> getCompExtraData();

    String getCrashInfo();

    String getMecoCoreVersion();

    int getMecoSDKVersion();

    String getChromiumVersion();

    Map<String, Long> getPageCpuTimeMap();
}
