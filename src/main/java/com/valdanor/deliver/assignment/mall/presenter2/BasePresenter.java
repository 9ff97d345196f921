/*
 * Holds the paged list state shared by the task presenters and turns each fetched page into a
 * listener callback. A subclass requests a page, then calls handleResult, or showEmpty when the
 * request fails. On a new request, handleResult clears the stored state. It then marks duplicate
 * task items, appends the page to dataList and reports the appended range through notifyResult to
 * the DataListener. Subclasses read and advance pageIndex and pageSize, and dataList is the same
 * list instance that the listener receives.
 */
package com.valdanor.deliver.assignment.mall.presenter2;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.entity.TaskListResponse2.TaskDetail;
import com.valdanor.deliver.assignment.entity.TaskListResponse2.TaskPageResult;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BasePresenter {

    private static final String TAG = "Mall.MallBasePresenter";

    protected DataListener listener;
    protected int pageIndex = 1;
    protected int pageSize = 5;

    protected List<Object> dataList = new ArrayList<>();
    /**
     * Keys already seen since the last new request, used by markUniqueItems; cleared together with
     * dataList.
     */
    private Set<String> receiptSns = new HashSet<>();

    public BasePresenter() {
    }

    public void showEmpty(boolean isNewRequest) {
        TaskPageResult taskPageResult = new TaskPageResult();
        // An empty new request reports no further page, while an empty load-more keeps hasNextPage
        // true; for example, showEmpty(true) gives hasNextPage false.
        taskPageResult.hasNextPage = !isNewRequest;
        taskPageResult.setResultList(null);
        handleResult(taskPageResult, isNewRequest, false);
    }

    /**
     * The result must be non-null, since its list and hasNextPage are read directly.
     */
    public void handleResult(TaskPageResult result, boolean isNewRequest, boolean stopLoadMore) {
        if (isNewRequest) {
            dataList.clear();
            receiptSns.clear();
        }

        // The appended rows as {start, count}: with 5 rows held and a 5-item page this becomes {5,
        // 5}; after a new request the start is 0.
        int[] notifyRangeArr = {0, 0};
        notifyRangeArr[0] = SafeCollections.size(dataList);

        markUniqueItems(result.getResultList());
        dataList.addAll(result.getResultList());
        notifyRangeArr[1] = SafeCollections.size(result.getResultList());

        notifyResult(isNewRequest, notifyRangeArr, dataList, stopLoadMore, result.hasNextPage);
    }

    public void notifyResult(boolean isNewRequest, int[] notifyRangeArr, List<Object> dataList,
        boolean stopLoadMore, boolean hasNextPage) {
        PLog.i(TAG,
            "afterHandleDataResult, isNewRequest: " + isNewRequest + ", notifyRangeArr: "
                + Arrays.toString(notifyRangeArr) + ", dataListSize: " + SafeCollections.size(dataList)
                + ", stopLoadMore: " + stopLoadMore + ", hasNextPage: " + hasNextPage);

        Safe.ifPresent(listener, listener -> dispatchResult(isNewRequest, notifyRangeArr,
            stopLoadMore, hasNextPage, listener));
    }

    private void dispatchResult(boolean isNewRequest, int[] notifyRangeArr, boolean stopLoadMore,
        boolean hasNextPage, DataListener listener) {
        // Sends the dataList field itself, so the listener works on the presenter's live list.
        listener.onDataResult(isNewRequest, notifyRangeArr, dataList, stopLoadMore, hasNextPage);
    }

    private void markUniqueItems(List<?> list) {
        // Search results skip marking, so their selected flags stay as received.
        if (this instanceof SearchPresenter) {
            return;
        }

        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof TaskDetail) {
                TaskDetail task = (TaskDetail) item;
                // The key is completeTime despite the variable name. The first item with a given
                // non-empty value is selected; later items with the same value, and items with an
                // empty value, are not.
                String receiptNo = task.completeTime;
                // 是否选中
                if (receiptSns.contains(receiptNo)) {
                    task.selected = false;
                } else {
                    if (!TextUtils.isEmpty(receiptNo)) {
                        receiptSns.add(receiptNo);
                        task.selected = true;
                    } else {
                        task.selected = false;
                    }
                }

            }
        }
    }

}
