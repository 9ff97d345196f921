package com.valdanor.pinduoduo.upgrade.download;

/**
 * Package downloads through the Iris download service.
 */
public interface DownloadManager {

    void submit(com.valdanor.pinduoduo.upgrade.download.DownloadTask task, boolean wifiOnly);

    /**
     * Called once the install outcome is known; an installed package's download is removed.
     */
    void finishDownload(boolean installSuccess, String downloadId);

    /**
     * The download with this id, or null when there is none.
     */
    DownloadTask getTask(String downloadId);

    void cancelDownloads(String[] downloadIds);

    /**
     * A download: where its file is, its size and whether it is complete.
     */
    class DownloadTask {
        public final String id;
        public final String path;
        public final long totalBytes;
        public final boolean downloaded;

        public DownloadTask(String id, String path, long totalBytes, boolean downloaded) {
            this.id = id;
            this.path = path;
            this.totalBytes = totalBytes;
            this.downloaded = downloaded;
        }
    }

    class DownloadInfo extends DownloadTask {
        public DownloadInfo(String id, String path, long totalBytes, boolean downloaded) {
            super(id, path, totalBytes, downloaded);
        }
    }
}
