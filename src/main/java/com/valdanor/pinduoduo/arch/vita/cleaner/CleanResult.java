/*
 * Outcome of one clean: a total size plus per-component version and size maps, all fixed at
 * construction.
 */
package com.valdanor.pinduoduo.arch.vita.cleaner;

import java.util.Map;

public class CleanResult {
    private final long totalSize;
    private final Map<String,String> compIdVersionDetails;
    private final Map<String, Long> compIdSizeDetails;

    /**
     * Keeps the given map references, so later changes by the caller show through the getters.
     */
    public CleanResult(long totalSize, Map<String, String> compIdVersionDetails,Map<String, Long> compIdSizeDetails) {
        this.totalSize = totalSize;
        this.compIdVersionDetails = compIdVersionDetails;
        this.compIdSizeDetails = compIdSizeDetails;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public Map<String, String> getCompIdVersionDetails() {
        return compIdVersionDetails;
    }

    public Map<String, Long> getCompIdSizeDetails() {
        return compIdSizeDetails;
    }
}
