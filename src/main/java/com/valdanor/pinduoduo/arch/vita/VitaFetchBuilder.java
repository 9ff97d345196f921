/*
 * Fluent builder that gathers component ids and fetch options, then hands one FetchRequestInfo to
 * the module provider's component callback when fetch() runs. Setters only record state and
 * nothing is sent before fetch(); the builder keeps its ids afterwards, so a second fetch()
 * dispatches another request with the same ids.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaFetchReq;
import com.valdanor.pinduoduo.arch.vita.module.VitaComponentCallback;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.ArrayList;
import java.util.List;

public class VitaFetchBuilder {
    private static final String LOG_TAG = "Vita.VitaFetchBuilder";
    /**
     * Kept in insertion order without de-duplication; compId appends even null or repeated ids.
     */
    private final List<String> compIds = new ArrayList<>();
    private IFetcherListener fetcherListener = null;
    private boolean immediateDownload = false;

    private String bizTypeName = null;

    private boolean backgroundDownloadAllowed = false;

    public VitaFetchBuilder() {
    }

    public VitaFetchBuilder compId(String compId) {
        compIds.add(compId);
        return this;
    }

    public VitaFetchBuilder compIdList(List<String> compIdList) {
        // A null or empty list is ignored rather than added.
        if (!EmptyCheck.isEmpty(compIdList)) {
            this.compIds.addAll(compIdList);
        }
        return this;
    }

    public VitaFetchBuilder listener(IFetcherListener listener) {
        this.fetcherListener = listener;
        return this;
    }

    public VitaFetchBuilder immediate(boolean immediate) {
        this.immediateDownload = immediate;
        return this;
    }

    public VitaFetchBuilder bizType(String bizType) {
        this.bizTypeName = bizType;
        return this;
    }

    public VitaFetchBuilder allowBackgroundDownload(boolean backgroundDownload) {
        this.backgroundDownloadAllowed = backgroundDownload;
        return this;
    }

    /**
     * The returned VitaFetchReq is newly constructed and this method never fills it in, on both
     * the empty-list path and the dispatch path.
     */
    public VitaFetchReq fetch() {
        VitaFetchReq vitaFetchReq = new VitaFetchReq();
        // With no ids nothing is dispatched, so the listener is never called.
        if (compIds.isEmpty()) {
            Logger2.warn(LOG_TAG, "compIdList is EMPTY!");
            return vitaFetchReq;
        }

        // An empty bizType is only logged in release. It throws only when VitaContext.isDebug()
        // is true, so debug runs catch the missing bizType() call.
        if (TextUtils.isEmpty(this.bizTypeName)) {
            Logger2.warn(LOG_TAG, "bizType could NOT be empty when fetch component!");
            if (VitaContext.isDebug()) {
                throw new RuntimeException("bizType could NOT be empty, please invoke bizType() to show what biz you are.");
            }
        }

        // The request timestamp is wall-clock time at dispatch; the two branches differ only in
        // the numeric argument, 8 when immediate and 2 otherwise.
        VitaComponentCallback vitaComponentCallback = VitaContext.getModuleProvider().getComponentCallback();
        FetchRequestInfo componentStateChangedEvent;
        if (immediateDownload)
            componentStateChangedEvent = new FetchRequestInfo(fetcherListener, immediateDownload, System.currentTimeMillis(), 8, compIds, backgroundDownloadAllowed, this.bizTypeName);
        else
            componentStateChangedEvent = new FetchRequestInfo(fetcherListener, immediateDownload, System.currentTimeMillis(), 2, compIds, backgroundDownloadAllowed, this.bizTypeName);
        vitaComponentCallback.fetch(componentStateChangedEvent);
        return vitaFetchReq;
    }
}
