/*
 * Binds one TaskAggDetail row, showing status text, pick code, receiver address, waybill code and
 * a horizontal list of tags. Tapping the row notifies the TaskCardOperate, if any, then opens the
 * detail's jumpUrl through UrlRouter. Tapping the selector toggles the detail's selected flag,
 * allowed only while the operate reports spare capacity or when the item is being deselected.
 */
package com.valdanor.deliver.assignment.mall.aggcard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.MallTagAdapter;
import com.valdanor.deliver.assignment.entity.AggDetailResponse.TaskAggDetail;
import com.valdanor.deliver.assignment.mall.config.MallConfig;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.List;

public class MallTaskCardBinder extends a.a.a.c<TaskAggDetail, MallTaskCardBinder.MallTaskCardViewHolder> {
    /**
     * Null when built with the no-arg constructor; row taps still open the link, but selector taps
     * are logged and ignored.
     */
    private TaskCardOperate operate;

    public MallTaskCardBinder() {}

    public MallTaskCardBinder(TaskCardOperate operate) {
        this.operate = operate;
    }

    @Override
    public void a(@NonNull MallTaskCardViewHolder mallTaskCardViewHolder, @NonNull TaskAggDetail taskAggDetail) {
        mallTaskCardViewHolder.bind(taskAggDetail, operate);
    }

    @NonNull
    @Override
    public MallTaskCardViewHolder b(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup viewGroup) {
        return MallTaskCardViewHolder.create(layoutInflater, viewGroup);
    }

    public static class MallTaskCardViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, subtitleText, waybillText, timeText;
        ImageView checkIcon;
        private MallTagAdapter receiptAdapter;
        private RecyclerView receiptRecyclerView;

        private FrameLayout checkArea;

        /**
         * Each holder owns its own tag adapter with a horizontal layout, so rows never share tag
         * data.
         */
        public MallTaskCardViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_task_name);
            subtitleText = itemView.findViewById(R.id.tv_pick_code);
            checkIcon = itemView.findViewById(R.id.iv_select);
            checkArea = itemView.findViewById(R.id.fl_selector);
            timeText = itemView.findViewById(R.id.tv_address);
            waybillText = itemView.findViewById(R.id.tv_waybill);
            receiptRecyclerView = itemView.findViewById(R.id.rv_receipt_sn);
            receiptAdapter = new MallTagAdapter();
            receiptRecyclerView.setAdapter(receiptAdapter);
            receiptRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        }

        public static MallTaskCardViewHolder create(LayoutInflater inflater, ViewGroup parent) {
            View itemView = inflater.inflate(R.layout.mall_agg_detail_vh_task_card, parent, false);
            return new MallTaskCardViewHolder(itemView);
        }

        public void bind(final TaskAggDetail taskAggDetail, final TaskCardOperate operate) {
            SafeCollections.setText(this.titleText, taskAggDetail.showStatusDesc);
            // An empty pick code clears the text, so a recycled row shows no earlier value.
            if (!TextUtils.isEmpty(taskAggDetail.pickCode)) {
                SafeCollections.setText(this.subtitleText, taskAggDetail.pickCode);
            } else {
                SafeCollections.setText(this.subtitleText, "");
            }

            SafeCollections.setText(timeText, taskAggDetail.receiverAddress);
            SafeCollections.setText(waybillText, "运单号：" + taskAggDetail.waybillCode);
            // The operate is notified before the router opens jumpUrl.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLog.i("PreviewMallTaskCard", "go detail page: " + taskAggDetail.jumpUrl );
                    if (operate != null) {
                        operate.onDetailClick(taskAggDetail);
                    }
                    UrlRouter.getInstance().open(itemView.getContext(), taskAggDetail.jumpUrl);
                }
            });

            //设置运单信息
            bindReceipts(taskAggDetail);
            //设置selector
            bindSelector(taskAggDetail, operate, itemView.getContext());
        }

        /**
         * Selection lives on the entity's selected flag, so a rebind restores it. With
         * getAvailableSize at 0 or less, an unselected item shows the upper-limit toast and stays
         * unselected, while a selected item can still be cleared. Every toggle, in either
         * direction, reports only the receipt id through onReceiptSnSelected.
         */
        private void bindSelector(final TaskAggDetail taskAggDetail, final TaskCardOperate operate, final Context context) {
            checkIcon.setSelected(taskAggDetail.selected);

            checkArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (operate == null) {
                        PLog.e("PreviewMallTaskCard", "mflSelector onclick but iMallAggDetailTaskCardOperate is null");
                        return;
                    }
                    int avaSize = operate.getAvailableSize();
                    if (avaSize <= 0 && !taskAggDetail.selected) {
                        //已经达到上限，不可继续选中
                        ToastUtil.showTextInContext(context, MallConfig.getUpperLimitMessage());
                        PLog.i("PreviewMallTaskCard", "flSelector onclick, available size is 0, taskAggDetail: " + taskAggDetail.receiptSn);
                        return;
                    }
                    taskAggDetail.selected = !taskAggDetail.selected;
                    checkIcon.setSelected(taskAggDetail.selected);
                    if (operate != null) {
                        operate.onReceiptSnSelected(taskAggDetail.receiptSn);
                    }
                    PLog.i("PreviewMallTaskCard", "click taskAggDetail receiptSn: " + taskAggDetail.receiptSn + ", isSelected: " + taskAggDetail.selected);
                }
            });
        }

        /**
         * Null or empty tags hide the list; otherwise the adapter receives the new tags.
         */
        private void bindReceipts(TaskAggDetail taskAggDetail) {
            List<String> receiptList = taskAggDetail.tagList;
            if (receiptList == null || SafeCollections.size(receiptList) == 0) {
                receiptRecyclerView.setVisibility(View.GONE);
            } else {
                receiptRecyclerView.setVisibility(View.VISIBLE);
                receiptAdapter.setItems(receiptList);
            }
        }
    }

}
