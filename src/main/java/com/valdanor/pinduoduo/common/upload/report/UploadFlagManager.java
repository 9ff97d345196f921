package com.valdanor.pinduoduo.common.upload.report;

/**
 * Decides per attempt whether requests go to the addresses a host is mapped to.
 */
public class UploadFlagManager {
    private static final UploadFlagManager INSTANCE = new UploadFlagManager();

    public static UploadFlagManager getInstance() {
        return INSTANCE;
    }

    /**
     * The first attempt uses the host's own DNS; retries go to the mapped addresses.
     */
    public boolean shouldPreResolve(int currentTryCount) {
        return currentTryCount > 0;
    }
}
