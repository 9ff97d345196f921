/*
 * Callback pair for batch-selection observers: one receives a toggled task group with its detail,
 * the other a list of receipt Sn strings.
 */
package com.valdanor.deliver.assignment.mall.batch;

import com.valdanor.deliver.assignment.entity.AggDetailResponse;
import com.valdanor.deliver.assignment.entity.AggListResponse;

import java.util.List;

public interface BatchModeListener {

    void onSelectionChanged(AggListResponse.AggTaskGroup item, AggDetailResponse.TaskAggDetail detail);

    void onReceiptSnsChanged(List<String> receiptSnList);
}
