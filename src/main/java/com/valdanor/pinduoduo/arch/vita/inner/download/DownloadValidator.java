/*
 * Pairs a component's download info with its DownloadResponse and stamps the creation time, so a
 * later request can check whether it refers to the same download that is still recent.
 */
package com.valdanor.pinduoduo.arch.vita.inner.download;

import android.text.TextUtils;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

public class DownloadValidator {

    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms, the age at which matches starts returning false.
     */
    private static final long VALIDITY_MS = 5 * 60 * 1000L;
    public static final int STATE_WAITING = 0x01;
    public static final int STATE_RUNNING = 0x02;
    public static final int STATE_SUCCESS = 0x03;
    public static final int STATE_FAILED = 0x04;
    public final CompDownloadInfo downloadInfo;
    public final DownloadResponse downloader;
    public final long createdAt;

    public DownloadValidator(CompDownloadInfo downloadInfo, DownloadResponse downloader) {
        this.downloadInfo = downloadInfo;
        this.downloader = downloader;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * True only for a non-empty URL whose id and URL both equal the downloader's, while the
     * validator is younger than 300000 ms; one created 299999 ms ago matches, one exactly 300000
     * ms old does not.
     */
    public boolean matches(String downloadId, String downloadUrl) {
        return !TextUtils.isEmpty(downloadUrl)
                && TextUtils.equals(downloadId, downloader.getId())
                && TextUtils.equals(downloadUrl, downloader.getUrl())
                && (System.currentTimeMillis() - createdAt < VALIDITY_MS);
    }
}
