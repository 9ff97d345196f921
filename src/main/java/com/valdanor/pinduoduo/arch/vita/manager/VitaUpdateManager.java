/*
 * Declares the update manager's surface: reading overall update status, switching components on or
 * off by name, starting downloads for a list of components, and adding or removing download and
 * patch state listeners.
 */
package com.valdanor.pinduoduo.arch.vita.manager;

import com.valdanor.pinduoduo.arch.vita.inner.UpdateStatus;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadStateListener;
import com.valdanor.pinduoduo.arch.vita.listener.PatchStateListener;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

import java.util.List;

public interface VitaUpdateManager {
    /**
     * Fields in an interface are implicitly public static final, so this key string is shared by
     * every implementer and caller.
     */
    String DOWNLOAD_REFACTOR_FLAG = "ab_vita_enable_download_refactor_72400";

    UpdateStatus getUpdateStatus();

    void addUpdateListener(DownloadStateListener compStateListener);

    void addDownloadListener(PatchStateListener listener);

    void setComponentEnabled(String componentName, boolean enabled);

    void startDownload(List<CompDownloadInfo> downloadInfoList);

    void removeUpdateListener(DownloadStateListener compStateListener);

    void removeDownloadListener(PatchStateListener listener);
}
