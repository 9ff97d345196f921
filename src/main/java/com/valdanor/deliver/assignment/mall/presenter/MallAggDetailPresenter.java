/*
 * Posts a list of receipt numbers with a branch ID to the batch aggregation detail endpoint and
 * hands the parsed AggDetailResponse to an AggDetailCallback. The caller's context must be a
 * BaseActivity: a black progress tip is shown before the post and hidden in onComplete. Any other
 * context only logs an error, with no request and no callback.
 */
package com.valdanor.deliver.assignment.mall.presenter;

import android.app.Activity;
import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.deliver.assignment.entity.AggDetailResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MallAggDetailPresenter {

    /**
     * 请求批次完整名单
     *
     * @param context        context
     * @param receiptSnList  receiptSnList
     * @param currentBranchId currentBranchId
     * @param callback       callback
     */
    public void requestAggDetailList(Context context, List<String> receiptSnList, long currentBranchId,
                                     AggDetailCallback callback) {
        // Both the cast to BaseActivity for the progress tip and the cast to Activity for
        // ActivityCallback depend on this check; without it those casts would throw a
        // ClassCastException.
        if (context instanceof BaseActivity) {
            Map<String, Object> param = new HashMap<>();
            // 分拨 ID
            SafeCollections.put(param, "branch_id", currentBranchId);
            // 单号 List
            SafeCollections.put(param, "receipt_sn_list", receiptSnList);
            ((BaseActivity) context).showTipWithOptions("", true, new String[]{ProgressStyle.BLACK.styleName});
            HttpUtils
                    .postJsonObject("/api/logistics_roubaix/kiana/mall/delivery/batch/agg/detail/list", "agg_detail_list", param,
                            new ActivityCallback<AggDetailResponse>((Activity) context) {

                                @Override
                                public void onSuccess(AggDetailResponse result) {
                                    // The superclass handling runs first, then the caller receives
                                    // the response; with a null callback the response is dropped.
                                    super.onSuccess(result);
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
                                    // Closes the progress tip that was opened just before the
                                    // post.
                                    if (context instanceof BaseActivity) {
                                        ((BaseActivity) context).hideTip();
                                    }
                                }
                            });
        } else {
            PLog.e("MallAggDetailPresenter", "requestAggDetailList context not activity");
        }

    }
}
