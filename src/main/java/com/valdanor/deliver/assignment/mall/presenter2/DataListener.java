/*
 * Callbacks a presenter uses to push list pages, request completion and single-row changes to its
 * view; notifyRangeChanged does nothing by default.
 */
package com.valdanor.deliver.assignment.mall.presenter2;

import java.util.List;

public interface DataListener {

    void onDataResult(boolean isNewRequest, int[] notifyRangeArr, List<Object> dataList,
        boolean stopLoadMore, boolean hasNextPage);

    void onRequestFinished(boolean isNewRequest);

    default void notifyRangeChanged(int startPosition, int itemCount, List<Object> dataList) {

    }

}
