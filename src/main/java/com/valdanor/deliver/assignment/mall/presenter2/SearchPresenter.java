/*
 * Runs task searches against the mall search endpoint, sending the search text under the field
 * chosen by searchType along with page and size. searchTasks shows a loading tip, posts the
 * request and feeds the results through the inherited handleResult, or through showEmpty on any
 * failure. On completion it hides the tip and tells the listener the request finished. Because
 * BasePresenter skips duplicate marking for this class, search items keep the selected flags they
 * arrive with.
 */
package com.valdanor.deliver.assignment.mall.presenter2;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.constant.SearchType;
import com.valdanor.deliver.assignment.entity.TaskListResponse2;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;

import java.util.Arrays;

import org.json.JSONObject;

public class SearchPresenter extends BasePresenter {

    private static final String TAG = "Mall.MallPresenter";
    private static final String MALL_SEARCH_TASK_PATH = "/api/logistics_roubaix/kiana/mall/delivery/search/task";
    private static final String MOBILE_SUB_FIX = "mobile_subFix";
    private static final String WAYBILL_CODE = "waybill_code";
    private static final String SENDER_CONTACT = "sender_contact";
    private static final String RECEIPT_SN = "receipt_sn";
    private static final String PICK_CODE = "pick_code";

    private BaseActivity activity;
    /**
     * Defaults to PHONE, so a search made without calling setSearchType sends mobile_subFix.
     */
    private SearchType searchType = SearchType.PHONE;

    public SearchPresenter(BaseActivity activity, DataListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
    }

    public void searchTasks(boolean isNewRequest, String searchContent) {
        if (isNewRequest) {
            pageIndex = 1;
        }
        JSONObject requestParams = new JSONObject();
        try {
            // A JSON failure here is logged, and the request is still sent with whatever fields
            // were already added.
            putSearchParam(searchContent, requestParams);
            requestParams.put("page", pageIndex);
            requestParams.put("size", pageSize);
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }

        PLog.i(TAG, "requestSearchTaskList, isNewRequest: " + isNewRequest + ", params: " + requestParams);

        // The tip is shown before posting and hidden in onComplete.
        activity.showTipWithOptions("加载中", true, new String[]{ProgressStyle.BLACK.styleName});
        HttpUtils.postJsonBody(MALL_SEARCH_TASK_PATH, null, requestParams.toString(), new EntityCallback<TaskListResponse2>() {
            @Override
            public void onSuccess(TaskListResponse2 baseEntity) {
                handleSuccess(baseEntity);
            }

            @Override
            public void onError(TaskListResponse2 baseEntity) {
                handleError(baseEntity);
            }

            public void handleSuccess(TaskListResponse2 response) {
                super.onSuccess(response);
                if (response.success && response.result != null) {
                    // As in the mall list, the page index moves on only after a page with a
                    // result, so a failed load-more retries the same page.
                    pageIndex++;
                    handleResult(response.result, isNewRequest, true);
                } else {
                    PLog.e(TAG, "onResponseSuccess errorCode: " + response.errorCode + ", errorMsg: " + response.errorMsg);
                    showEmpty(isNewRequest);
                }
            }

            public void handleError(TaskListResponse2 response) {
                super.onError(response);
                showEmpty(isNewRequest);
                // No generic toast is shown when the error carries no message, and raw failures
                // below show none either.
                if (response != null && !TextUtils.isEmpty(response.errorMsg)) {
                    ToastUtil.showActivityToast(activity, response.errorMsg);
                }
            }

            @Override
            public void onRawData(int code, String raw) {
                super.onRawData(code, raw);
                showEmpty(isNewRequest);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                activity.hideTip();
                Safe.ifPresent(listener, listener -> notifyRequestFinished(isNewRequest, listener));
            }

            private void notifyRequestFinished(boolean isNewRequest, DataListener listener) {
                listener.onRequestFinished(isNewRequest);
            }
        });
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
        // A null argument is not among the enum values, so it is ignored and the previous type is
        // kept.
        if (Arrays.asList(SearchType.values()).contains(searchType)) {
            this.searchType = searchType;
        }
    }

    public void putSearchParam(String searchContent, JSONObject jsonObject) {
        try {
            // For example, with MAILING and the text "123" the body gets receipt_sn set to "123".
            // A type without a case here adds no search field, leaving only page and size.
            switch (searchType) {
                case NAME:
                    jsonObject.put(SENDER_CONTACT, searchContent);
                    break;
                case PHONE:
                    jsonObject.put(MOBILE_SUB_FIX, searchContent);
                    break;
                case MAILING:
                    jsonObject.put(RECEIPT_SN, searchContent);
                    break;
                case PICK:
                    jsonObject.put(PICK_CODE, searchContent);
                    break;
                case EXPRESS:
                    jsonObject.put(WAYBILL_CODE, searchContent);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            PLog.i(TAG, Log.getStackTraceString(e));
        }
    }

}
