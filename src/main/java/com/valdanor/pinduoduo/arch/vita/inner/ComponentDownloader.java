/*
 * Contract for the download stage: start downloads, enable or disable a component by key, register
 * result callbacks, and accept download info handed back on a channel.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

public interface ComponentDownloader {
    String CHANNEL = "vita_download_channel";

    void startDownload(CompDownloadInfo downloadInfo);

    void setEnabled(String componentKey, boolean enable);

    void addTask(ResultCallback task);

    void removeTask(ResultCallback task);

    void putDownloadInfo(String channel, CompDownloadInfo downloadInfo);
}
