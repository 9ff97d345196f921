package com.valdanor.deliver.assignment.mall.presenter;

import com.valdanor.deliver.assignment.entity.AggListResponse;

/**
 * Receives the outcome of MallTaskAggPresenter.requestTaskAggList.
 */
public interface TaskAggCallback {
    /**
     * on agg callback loaded
     *
     * @param response AggListResponse
     */
    void onLoaded(AggListResponse response);

    /**
     * on failed
     */
    void onFailed();

}
