/*
 * Drives the batch pick and batch weight-check flow on a mall delivery page. The constructor finds
 * views in a root view and creates a MallTaskAggPresenter, which holds the task groups and their
 * selection. The select-all icon, entry button and cancel button all act through that presenter or
 * through setBatchMode. refreshBatchModeUi sets visibility from the provider's current task status
 * and rebinds the action button to either a pick request or a weight dialog followed by a weight
 * request. Both requests post the presenter's collected receipt list and then report to the page
 * callback through onEndOperate.
 */
package com.valdanor.deliver.assignment.mall.batch;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.R;
import com.valdanor.deliver.assignment.entity.AggListResponse;
import com.valdanor.deliver.assignment.mall.component.MallPageCallback;
import com.valdanor.deliver.assignment.mall.config.MallConfig;
import com.valdanor.deliver.assignment.mall.constant.TaskStatus;
import com.valdanor.deliver.assignment.mall.presenter.MallTaskAggPresenter;
import com.valdanor.deliver.assignment.mall.presenter.TaskAggCallback;
import com.valdanor.deliver.assignment.mall.ui.TaskStatusProvider;
import com.valdanor.deliver.assignment.mall.ui.batch.MallCheckWeightDialog;
import com.valdanor.deliver.assignment.mall.ui.batch.WeightConfirmListener;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.CommonConfirmDialog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import java.util.HashMap;
import java.util.List;

public class MallBatchModeComponent implements BatchModeComponent {

    /**
     * Host activity, used for toasts, dialog fragment managers and as the owner of HTTP callbacks;
     * when it is null, both requests log and return without posting.
     */
    private BaseActivity activity;

    private static final String TAG = "MallBatchModeComponent";

    /**
     * Records only that the user switched into batch mode; it stays set even when the current task
     * status cannot use batch mode, which is why isBatchModeActive also checks the status.
     */
    private boolean batchModeEnabled = false;

    private TextView batchPickButton;
    private LinearLayout batchConfirmLayout;
    private TextView batchCheckButton;
    private TextView batchActionButton;
    private ImageView selectAllIcon;
    private TextView selectedCountText;

    private MallTaskAggPresenter selectionManager;
    private MallPageCallback batchCallback;

    /**
     * Source of the current task status; when null, batch mode is reported unsupported and both
     * batch controls are hidden.
     */
    protected TaskStatusProvider taskView;

    /**
     * Leaves the views, callbacks and presenter unset; the methods below dereference
     * selectionManager and the views directly, so they rely on the four-argument constructor.
     */
    public MallBatchModeComponent() {

    }

    public MallBatchModeComponent(View rootView,
                                  MallPageCallback callback,
                                  TaskStatusProvider taskStatusProvider,
                                  BaseActivity baseActivity) {
        activity = baseActivity;
        batchCallback = callback;
        taskView = taskStatusProvider;
        selectionManager = new MallTaskAggPresenter();

        batchPickButton = rootView.findViewById(R.id.tv_pick_batch);
        batchConfirmLayout = rootView.findViewById(R.id.ll_batch_confirm);
        batchCheckButton = rootView.findViewById(R.id.tv_cancel_batch);
        batchActionButton = rootView.findViewById(R.id.tv_pick_btn);
        // Starts disabled and is enabled only when refreshSelectAllUi finds a pending task in the
        // presenter.
        batchActionButton.setEnabled(false);
        selectAllIcon = rootView.findViewById(R.id.iv_delivery_all_selected);
        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles: if everything is already selected the tap deselects all, otherwise it
                // asks the presenter to select all.
                boolean isAllSelected = selectionManager.isAllSelected();
                PLog.i(TAG, "ivAllSelector onClick, isAllSelected: " + isAllSelected);

                int refreshStatus = selectionManager.applySelection(!isAllSelected);
                PLog.i(TAG, "mIvAllSelector: " + refreshStatus);

                // A status of 200 from applySelection shows the configured upper-limit toast; the
                // icon and count are refreshed in every case.
                if (refreshStatus == 200) {
                    String limitMsg = MallConfig.getUpperLimitMessage();
                    ToastUtil.showTextInContext(activity, limitMsg);
                }

                refreshSelectAllUi();

                // Lets the page redraw its list after the bulk selection change.
                if (batchCallback != null) {
                    batchCallback.onAllSelectedChanged();
                }
            }
        });
        selectedCountText = rootView.findViewById(R.id.tv_selected_item_count);
        batchPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering and leaving batch mode both go through setBatchMode, so the views are
                // refreshed and the page is notified.
                setBatchMode(true);
            }
        });
        batchCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBatchMode(false);
            }
        });
    }

    @Override
    public boolean isBatchMode() {
        return batchModeEnabled;
    }

    @Override
    public boolean isBatchModeActive() {
        // True only when batch mode is switched on and the status is waiting-pick or
        // waiting-check; batch mode enabled under any other status gives false.
        return batchModeEnabled && isTaskStatusSupportBatchMode();
    }

    /**
     * Batch mode applies only to the WAIT_PICK and WAIT_CHECK statuses.
     */
    public boolean isTaskStatusSupportBatchMode() {
        if (taskView == null) {
            return false;
        }
        return taskView.getCurrentTaskStatus() == TaskStatus.WAIT_PICK.getValue()
                || taskView.getCurrentTaskStatus() == TaskStatus.WAIT_CHECK.getValue();
    }

    /**
     * Single path for mode changes, so the flag, the views and the page callback stay in step.
     */
    private void setBatchMode(boolean enabled) {
        batchModeEnabled = enabled;
        refreshBatchModeUi();
        if (batchCallback != null) {
            batchCallback.onBatchModeSwitch(batchModeEnabled);
        }
    }

    @Override
    public void refreshBatchModeUi() {
        // Unsupported statuses hide both the entry button and the confirm bar whatever the flag
        // says; supported ones show exactly one of them: the bar when batch mode is on, the entry
        // button when it is off.
        boolean isSupportBatchMode = isTaskStatusSupportBatchMode();
        PLog.i(TAG, "refreshBatchModeUi, isTaskStatusSupportBatchMode: " + isSupportBatchMode);

        if (isSupportBatchMode) {
            if (batchModeEnabled) {
                batchPickButton.setVisibility(View.GONE);
                batchConfirmLayout.setVisibility(View.VISIBLE);
            } else {
                batchPickButton.setVisibility(View.VISIBLE);
                batchConfirmLayout.setVisibility(View.GONE);
            }
        } else {
            batchPickButton.setVisibility(View.GONE);
            batchConfirmLayout.setVisibility(View.GONE);
        }

        // Label text and the action button's listener are set again on each refresh, so the action
        // follows the latest task status; setOnClickListener replaces any earlier listener rather
        // than adding one.
        if (isSupportBatchMode
                && taskView != null) {
            if (taskView.isWaitingPick()) {
                SafeCollections.setText(batchPickButton, "批量取件");
                SafeCollections.setText(batchActionButton, "批量取件");
                // Waiting-pick: the action posts the selected receipts straight to the batch pick
                // endpoint.
                batchActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLog.i(TAG, "requestBatchPick");
                        requestBatchPick();
                    }
                });
            } else if (taskView.isWaitingCheck()) {
                SafeCollections.setText(batchPickButton, "批量核价");
                SafeCollections.setText(batchActionButton, "批量核价");
                // Waiting-check: the action opens a weight dialog over the selected receipts, and
                // the entered weight decides whether a confirmation comes first.
                batchActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLog.i(TAG, "MallCheckWeightDialog show");
                        if (getActivity() == null) {
                            PLog.e(TAG, "getActivity is null");
                        } else {
                            MallCheckWeightDialog mallCheckWeightDialog = new MallCheckWeightDialog();
                            mallCheckWeightDialog.bindData(selectionManager.collectReceiptSnList(), new WeightConfirmListener() {
                                @Override
                                public void onWeightConfirmed(int weight) {
                                    int maxWeight = MallConfig.getCheckWeight();
                                    PLog.i(TAG, "onWeightReady, weight: " + weight + ", maxWeight: " + maxWeight);

                                    // A weight above the configured limit needs a second
                                    // confirmation; the message uses integer division by 1000, so
                                    // a limit of 25500 shows as 25.
                                    if (weight > maxWeight) {
                                        CommonConfirmDialog confirmDialog = new CommonConfirmDialog();
                                        confirmDialog.setTexts(
                                                SafeFormatUtils.safeFormat("当前订单重量大于%dKG，请确认重量是否正确", (maxWeight / 1000)),
                                                "",
                                                "继续核价",
                                                "取消"
                                        );
                                        // Only onCancel is overridden: it closes the weight
                                        // dialog, submits the entered weight and returns true.
                                        confirmDialog.setButtonListener(new CommonConfirmDialog.ButtonCallback() {
                                            @Override
                                            public boolean onCancel() {
                                                mallCheckWeightDialog.dismissAllowingStateLoss();
                                                requestBatchWeight(weight);
                                                return true;
                                            }
                                        });
                                        // Checked again because this callback runs later, after
                                        // the weight dialog has been shown.
                                        if (getActivity() != null) {
                                            confirmDialog.show(getActivity().getSupportFragmentManager(),
                                                    "weight_confirm");
                                        }
                                    } else {
                                        // Within the limit, the weight dialog closes and the
                                        // weight is submitted directly.
                                        mallCheckWeightDialog.dismissAllowingStateLoss();
                                        requestBatchWeight(weight);
                                    }
                                }
                            });
                            // Shown after bindData, so the dialog opens with the receipt list
                            // collected at tap time.
                            mallCheckWeightDialog.show(getActivity().getSupportFragmentManager(), "mallCheckWeightDialog");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void refreshSelectAllUi() {
        // The select-all icon, the action button's enabled state and the count label all come from
        // the presenter, so this must be called after any selection change.
        boolean isAllSelected = selectionManager.isAllSelected();
        selectAllIcon.setSelected(isAllSelected);

        boolean isBatchActionButtonEnabled = selectionManager.hasPendingTask();
        batchActionButton.setEnabled(isBatchActionButtonEnabled);

        // The count shown is the size of the collected receipt list; for example, three collected
        // receipts show 3.
        SafeCollections.setText(selectedCountText, "" + SafeCollections.size(selectionManager.collectReceiptSnList()));
    }

    @Override
    public void bindData(BaseActivity activity, int activityId, TaskAggCallback taskAggCallback) {
        // Loading is delegated to the presenter; results come back through taskAggCallback, not
        // through this component.
        selectionManager.requestTaskAggList(activity, activityId, taskAggCallback);
    }

    @Override
    public List<AggListResponse.AggTaskGroup> getSelectedItems() {
        // Returns whatever task-group list the presenter currently holds.
        return selectionManager.getTaskAggList();
    }

    @Override
    public MallTaskAggPresenter getSelectionManager() {
        return selectionManager;
    }

    @Override
    public void resetSelection() {
        // Clears the presenter first and then redraws, so the icon, count and action button
        // reflect the empty selection.
        selectionManager.clear();
        refreshSelectAllUi();
    }

    private void requestBatchPick() {
        BaseActivity resolved = getActivity();

        if (resolved == null) {
            PLog.e(TAG, "requestBatchPick, activity is null.");
            return;
        }

        // The request body carries only the receipt list under receipt_sn_list.
        HashMap<String, Object> body = new HashMap<>();
        SafeCollections.put(body, "receipt_sn_list", selectionManager.collectReceiptSnList());

        // onSuccess adds nothing to the base handling; onComplete runs the base handling and then
        // tells the page through onEndOperate.
        HttpUtils.postJsonObject("/api/logistics_roubaix/kiana/mall/delivery/batch/pick", "", body, new ActivityCallback<BaseHttpEntity>(resolved) {
            @Override
            public void onSuccess(BaseHttpEntity baseHttpEntity) {
                super.onSuccess(baseHttpEntity);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                if (batchCallback != null) {
                    batchCallback.onEndOperate();
                }
            }
        });
    }

    private void requestBatchWeight(int realWeight) {
        PLog.i(TAG, "requestBatchWeight, realWeight: " + realWeight);

        BaseActivity resolved = getActivity();
        if (resolved == null) {
            PLog.e(TAG, "requestBatchPick, activity is null.");
            return;
        }

        HashMap<String, Object> body = new HashMap<>();
        // Carries the same receipt list as the pick request, plus the weight entered in the dialog
        // under real_weight.
        SafeCollections.put(body, "receipt_sn_list", selectionManager.collectReceiptSnList());
        SafeCollections.put(body, "real_weight", realWeight);

        HttpUtils.postJsonObject("/api/logistics_roubaix/kiana/mall/delivery/batch/check/weight", "", body, new ActivityCallback<BaseHttpEntity>(resolved) {
            @Override
            public void onSuccess(BaseHttpEntity baseHttpEntity) {
                super.onSuccess(baseHttpEntity);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                if (batchCallback != null) {
                    batchCallback.onEndOperate();
                }
            }
        });
    }

    /**
     * Single accessor for the activity field, used by both requests and by the weight dialog flow.
     */
    private BaseActivity getActivity() {
        return activity;
    }

}
