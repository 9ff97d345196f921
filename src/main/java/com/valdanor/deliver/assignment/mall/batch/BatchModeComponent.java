/*
 * Contract for a batch-selection controller: it reports whether batch mode is on and usable,
 * refreshes its mode and select-all views, loads task groups through a presenter, exposes that
 * presenter and clears the selection.
 */
package com.valdanor.deliver.assignment.mall.batch;

import com.valdanor.deliver.assignment.entity.AggListResponse;
import com.valdanor.deliver.assignment.mall.presenter.MallTaskAggPresenter;
import com.valdanor.deliver.assignment.mall.presenter.TaskAggCallback;
import com.valdanor.foundation.base.BaseActivity;

import java.util.List;

public interface BatchModeComponent {

    boolean isBatchMode();

    boolean isBatchModeActive();

    void refreshBatchModeUi();

    void refreshSelectAllUi();

    void bindData(BaseActivity activity, int activityId, TaskAggCallback taskAggCallback);

    List<AggListResponse.AggTaskGroup> getSelectedItems();

    MallTaskAggPresenter getSelectionManager();

    void resetSelection();
}
