/*
 * Callbacks a task card row uses to report detail taps and selection toggles, and to ask for
 * remaining selectable capacity.
 */
package com.valdanor.deliver.assignment.mall.aggcard;

import com.valdanor.deliver.assignment.entity.AggDetailResponse.TaskAggDetail;

public interface TaskCardOperate {
    public void onDetailClick(TaskAggDetail taskAggDetail);

    public void onReceiptSnSelected(String receiptSn);

    public int getAvailableSize();
}
