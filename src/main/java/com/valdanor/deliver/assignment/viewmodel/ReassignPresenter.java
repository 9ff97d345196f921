/*
 * Requests pages of transfer tasks, 20 at a time, and hands each successful page straight to the
 * listener without keeping it. refresh resets the page counter to 1 before asking, while loadMore
 * asks for the current counter.
 */
package com.valdanor.deliver.assignment.viewmodel;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class ReassignPresenter {
    /**
     * Advances only on a reply that has success set and non-null data, so after a failure loadMore
     * asks for the same page again.
     */
    private int pageNo = 1;
    private int pageSize = 20;
    private ReassignCallback callback;

    public interface ReassignCallback {
        void onListLoaded(TaskListResponse.TaskListData data, boolean isNewRequest);
        void onLoadFinished(boolean hasError);
    }

    public void setCallback(ReassignCallback reassignCallback) {
        this.callback = reassignCallback;
    }

    public void refresh() {
        pageNo = 1;
        requestReassignList(true);
    }

    public void loadMore() {
        requestReassignList(false);
    }

    /**
     * Calling this directly with true does not reset pageNo; refresh does both.
     */
    public void requestReassignList(boolean isNewRequest) {
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "page_size", pageSize + "");
        SafeCollections.put(params, "page_no", pageNo + "");

        PLog.i("ReassignPresenter", "refresh, params: " + params + ", isNewRequest: " + isNewRequest);
        HttpUtils.postWithBody("/api/logistics_roubaix/task/transfer/list/query", "reassign", params, new ParsedCallback<TaskListResponse>() {
            @Override
            public void onResult(int httpCode, TaskListResponse response) {
                // A null reply, success false or missing data all count as an error and send
                // onLoadFinished(true); this class never sends onLoadFinished(false).
                if (response != null && response.success && response.data != null) {
                    pageNo++;
                    if (callback != null) {
                        callback.onListLoaded(response.data, isNewRequest);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoadFinished(true);
                    }
                }
            }

            @Override
            public void onRawResult(int httpCode, String errorMessages) {
                if (callback != null) {
                    callback.onLoadFinished(true);
                }
            }
        });
    }
}
