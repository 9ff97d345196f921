package com.valdanor.basiccomponent.iris;

import java.util.List;

/**
 * Download settings: those of the host's IrisConfig, or the defaults when it gives none.
 */
public class IrisConfigManager {
    private static final int DEFAULT_MAX_RETRY_COUNT = 3;

    /**
     * Retries allowed on network errors, hosts served through the CDN client, hosts whose
     * certificate is pinned, and whether error codes are reported negative.
     */
    public static class IrisConfig {
        public int maxRetryCount = DEFAULT_MAX_RETRY_COUNT;
        public List<String> cdnHosts;
        public List<String> pinHosts;
        public boolean negativeErrorCode = true;
    }

    public static int getMaxRetryCount() {
        IrisConfig config = ConfigSwitch.getIrisConfig();
        return config != null ? config.maxRetryCount : DEFAULT_MAX_RETRY_COUNT;
    }
}
