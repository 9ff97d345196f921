package com.valdanor.deliver.assignment.mall.presenter;

import com.valdanor.deliver.assignment.entity.AggDetailResponse;

/**
 * Receives the outcome of MallAggDetailPresenter.requestAggDetailList.
 */
public interface AggDetailCallback {
    /**
     * on callback loaded
     *
     * @param response AggDetailResponse
     */
    void onLoaded(AggDetailResponse response);

    /**
     * on failed
     */
    void onFailed();
}
