package com.valdanor.pinduoduo.patch.download;

/**
 * Patch downloads through the Iris download service.
 */
public interface DownloadManager {
    /**
     * Called at each start: after an app upgrade the patch download of the older version is dropped.
     */
    void resumeDownload(boolean isUpgrade, String downloadId);

    /**
     * Returns false when the download service can't take the task, so the caller downloads another way.
     */
    boolean startDownload(DownloadTask task);

    void removeTasks(String[] downloadIds);
}
