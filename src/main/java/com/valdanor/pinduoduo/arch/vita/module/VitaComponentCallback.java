/*
 * Declares component callbacks: fetching on request, reporting availability and installed version,
 * and notices of updates and finished downloads, with the success flag, retry flag and error
 * message.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;

public interface VitaComponentCallback {
    void fetch(FetchRequestInfo requestInfo);
    boolean isComponentAvailable(String compId);
    int getComponentVersion(String compId);
    void onComponentUpdated(String compId, boolean inMainThread);
    void onDownloadFinished(CompDownloadInfo compDownloadInfo, boolean isSuccess, boolean retryDownload, String errorMsg);
}
