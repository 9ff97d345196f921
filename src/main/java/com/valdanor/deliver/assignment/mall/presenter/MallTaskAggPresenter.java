/*
 * Keeps the task groups fetched from the batch aggregation query and manages receipt selection
 * across them under the limit from MallConfig. The selection methods work on that cached list, so
 * they have data only after requestTaskAggList succeeds; clear resets it to empty. Every capacity
 * check recounts the selection through collectReceiptSnList, and applySelection spends the
 * remaining capacity group by group in list order.
 */
package com.valdanor.deliver.assignment.mall.presenter;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.entity.AggListResponse;
import com.valdanor.deliver.assignment.mall.config.MallConfig;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MallTaskAggPresenter {

    /**
     * Shared by all selection methods; the read-only checks skip null entries, while
     * applySelection stops at one.
     */
    private List<AggListResponse.AggTaskGroup> taskAggList = new ArrayList<>();

    public void clear() {
        this.taskAggList = new ArrayList<>();
    }

    public List<AggListResponse.AggTaskGroup> getTaskAggList() {
        return taskAggList;
    }

    /**
     * 获取选中的单号
     *
     * @return 获取选中的单号
     */
    public List<String> collectReceiptSnList() {
        List<String> selectReceiptSnList = new ArrayList<>();
        // Concatenates each group's list in order; the size of the result is the selection count
        // that every capacity check uses.
        for (int i = 0; i < SafeCollections.size(taskAggList); i++) {
            AggListResponse.AggTaskGroup task = SafeCollections.get(taskAggList, i);
            if (task != null) {
                selectReceiptSnList.addAll(task.copyReceiptSnList());
            }
        }
        return selectReceiptSnList;
    }


    /**
     * 获取剩余可选的容量
     *
     * @return 剩余可选单量
     */
    public int getRemainingSize() {
        int selectSize = SafeCollections.size(collectReceiptSnList());
        // Clamped at zero: with a limit of 100 and 120 already selected, 100 - 120 = -20 becomes
        // 0.
        return Math.max(MallConfig.getBatchOpUpperLimit() - selectSize, 0);
    }

    /**
     * 受容量约束应用选中
     *
     * @param checked checked
     * @return 选中后的结果
     */
    public int applySelection(boolean checked) {
        // Computed once and decremented across all groups, so groups earlier in the list take
        // capacity first.
        int availableSize = getRemainingSize();
        for (int i = 0; i < SafeCollections.size(taskAggList); i++) {
            AggListResponse.AggTaskGroup task = SafeCollections.get(taskAggList, i);
            if (task == null) {
                // A null entry ends the pass with 300; groups before it keep the selection already
                // applied to them.
                return 300;
            }
            if (checked) {
                List<String> doSelectList = new ArrayList<>();
                boolean isEnough = false;
                Iterator<String> iterator = SafeCollections.iterator(task.getReceiptSnList());
                while (iterator.hasNext()) {
                    String receiptSn = iterator.next();
                    // Checked before each item, so running out sets isEnough only when another
                    // item is still waiting: with 10 slots and a group whose list holds exactly 10
                    // items, none of them selected, the loop ends normally and the next group's
                    // first item triggers it.
                    if (availableSize <= 0) {
                        isEnough = true;
                        break;
                    }
                    // Items already in the selected set are not counted against capacity; they are
                    // added back below.
                    if (!task.getReceiptSnSet().contains(receiptSn)) {
                        doSelectList.add(receiptSn);
                        availableSize--;
                    }
                }
                PLog.i("MallTaskAggPresenter", "avaSize: " + availableSize + ", doSelectList: "
                        + SafeCollections.size(doSelectList) + ", selectedList: " +
                        task.getReceiptSnSet().size() + "; doSelectList: "
                        + doSelectList + ", selectedList: " + task.getReceiptSnSet());
                // New picks come first, followed by the previously selected ones, and the combined
                // list replaces the group's list.
                doSelectList.addAll(task.getReceiptSnSet());
                task.setReceiptSnList(doSelectList);
                // Returns 200 as soon as capacity runs out, leaving later groups unchanged.
                if (isEnough) {
                    return 200;
                }
            } else {
                // Unchecking empties every group regardless of capacity.
                task.setReceiptSnList(new ArrayList<>());
            }
        }
        // Reached after all groups are processed without meeting a null entry or running out of
        // capacity.
        return 100;
    }

    /**
     * 判断是否有可选对象
     *
     * @return true 有可选择的对象
     */
    public boolean hasSelectableReceipts() {
        // True only when at least one receipt is selected and either the limit is reached or every
        // group reports all of its receipts selected.
        return (isSelectionFull() || isAllSelected())
                && SafeCollections.size(collectReceiptSnList()) > 0;
    }

    /**
     * 判断可选区是否已满
     *
     * @return true 已满
     */
    public boolean isSelectionFull() {
        return SafeCollections.size(collectReceiptSnList())
                >= MallConfig.getBatchOpUpperLimit();
    }


    /**
     * 判断是否任务全部都被选中
     *
     * @return true 全部选中
     */
    public boolean isAllSelected() {
        // An empty list counts as not all selected; null entries are ignored rather than failing
        // the check.
        if (SafeCollections.size(taskAggList) == 0) {
            return false;
        }
        for (int i = 0; i < SafeCollections.size(taskAggList); i++) {
            AggListResponse.AggTaskGroup aggTask = SafeCollections.get(taskAggList, i);
            if (aggTask != null && !aggTask.isAllReceiptsSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否有一个可操作的任务
     *
     * @return true 有
     */
    public boolean hasPendingTask() {
        if (SafeCollections.size(taskAggList) == 0) {
            return false;
        }
        for (int i = 0; i < SafeCollections.size(taskAggList); i++) {
            AggListResponse.AggTaskGroup aggTask = SafeCollections.get(taskAggList, i);
            if (aggTask != null && aggTask.hasReceiptSns()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检测tab查询总览
     *
     * @param currentActivity currentActivity
     * @param showStatus      showStatus
     * @param callback        callback
     */
    public void requestTaskAggList(BaseActivity currentActivity, int showStatus, TaskAggCallback callback) {
        if (currentActivity == null) {
            PLog.e("MallTaskAggPresenter", "requestMallTaskAggList found activity is null");
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        SafeCollections.put(customParam, "show_status", showStatus);

        HttpUtils.postJsonObject("/api/logistics_roubaix/kiana/mall/delivery/batch/agg/query", "task_agg_list", customParam, new ActivityCallback<AggListResponse>(currentActivity) {

            @Override
            public void onSuccess(AggListResponse result) {
                super.onSuccess(result);
                //更新本地缓存
                if (result.result != null && result.result.taskAggList != null) {
                    taskAggList = result.result.taskAggList;
                }

                if (callback != null) {
                    callback.onLoaded(result);
                }
            }

            @Override
            public void onComplete() {
                super.onComplete();
                if (callback != null) {
                    callback.onFailed();
                }
            }

        });
    }

}
