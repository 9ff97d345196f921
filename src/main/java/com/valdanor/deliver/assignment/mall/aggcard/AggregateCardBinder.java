/*
 * Binds an aggregated task group card in a list, showing sender address, contact, pickup time
 * range, a selection checkbox, a package count and a countdown to the group's end time. The binder
 * passes its view model, batch listener and presenter to each holder: the view model when the
 * holder is created, and the listener and presenter on every bind. Tapping the checkbox selects or
 * clears the group's receipts, capped by the presenter's remaining capacity. Tapping the card
 * loads detail through MallAggDetailPresenter and opens MallAggDetailDialog, whose callbacks lead
 * back into the same capping and removal paths. Each selection change refreshes the icon and count
 * and is reported to the BatchModeListener.
 */
package com.valdanor.deliver.assignment.mall.aggcard;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.AggDetailResponse;
import com.valdanor.deliver.assignment.entity.AggDetailResponse.TaskAggDetail;
import com.valdanor.deliver.assignment.entity.AggListResponse.AggTaskGroup;
import com.valdanor.deliver.assignment.mall.batch.BatchModeListener;
import com.valdanor.deliver.assignment.mall.config.MallConfig;
import com.valdanor.deliver.assignment.mall.aggcard2.MallTaskCardAdapter.TaskCardViewHolder;
import com.valdanor.deliver.assignment.mall.presenter.AggDetailCallback;
import com.valdanor.deliver.assignment.mall.presenter.MallAggDetailPresenter;
import com.valdanor.deliver.assignment.mall.presenter.MallTaskAggPresenter;
import com.valdanor.deliver.assignment.mall.ui.batch.MallAggDetailDialog;
import com.valdanor.deliver.assignment.mall.ui.batch.MallCheckWeightCallback;
import com.valdanor.deliver.assignment.mall.viewmodel.BaseMallViewModel;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.utils.ViewObservers;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the collaborators shared by every holder it creates or binds; all three are fixed at
 * construction.
 */
public class AggregateCardBinder extends a.a.a.c<AggTaskGroup, AggregateCardBinder.AggregateCardViewHolder> {

    private BaseMallViewModel viewModel;
    private BatchModeListener operate;
    private MallTaskAggPresenter presenter;

    public AggregateCardBinder(BaseMallViewModel viewModel, BatchModeListener operate, MallTaskAggPresenter presenter) {
        this.viewModel = viewModel;
        this.operate = operate;
        this.presenter = presenter;
    }

    /**
     * Builds a new holder through create and gives it this binder's view model, so the holder
     * starts observing the count live data from construction.
     */
    @NonNull
    @Override
    public AggregateCardViewHolder b(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup viewGroup) {
        return AggregateCardViewHolder.create(layoutInflater, viewGroup, viewModel);
    }

    /**
     * Rebinds the holder to item, passing this binder's listener and presenter each time.
     */
    @Override
    public void a(@NonNull AggregateCardViewHolder viewHolder, @NonNull AggTaskGroup item) {
        viewHolder.bind(item, operate, presenter);
    }

    /**
     * Row for one AggTaskGroup. The bound group and listener are kept in fields so that click
     * handlers and live-data updates act on the group most recently bound to this recycled holder.
     */
    static class AggregateCardViewHolder extends RecyclerView.ViewHolder {

        private View topDivider;
        private View bottomDivider;
        private ImageView checkIcon;
        private FrameLayout checkArea;
        private TextView countText;
        private TextView titleText, subtitleText, infoText;
        private TextView countdownText;

        /**
         * Null until the first bind, and replaced on every rebind.
         */
        private AggTaskGroup taskGroup;
        private BatchModeListener operate;
        private BaseMallViewModel viewModel;

        public AggregateCardViewHolder(@NonNull View itemView, BaseMallViewModel viewModel) {
            super(itemView);
            topDivider = itemView.findViewById(R.id.divider_top);
            bottomDivider = itemView.findViewById(R.id.divider_bottom);

            checkIcon = itemView.findViewById(R.id.iv_select);
            checkArea = itemView.findViewById(R.id.fl_selector);

            countText = itemView.findViewById(R.id.tv_package_count);
            titleText = itemView.findViewById(R.id.tv_adress);
            subtitleText = itemView.findViewById(R.id.tv_ft_desc);
            infoText = itemView.findViewById(R.id.tv_reciever_info);
            countdownText = itemView.findViewById(R.id.countdown);
            this.viewModel = viewModel;
            // Each holder observes only while its view is attached to a window, so a holder that is
            // no longer shown stops receiving updates.
            ViewObservers.observeWhileAttached(itemView, viewModel.countLiveData, this::onAvailableCountChanged);
        }

        public static AggregateCardViewHolder create(LayoutInflater inflater, ViewGroup parent, BaseMallViewModel viewModel) {
            View itemView = inflater.inflate(R.layout.mall_agg_view_holder_task_card, parent, false);
            return new AggregateCardViewHolder(itemView, viewModel);
        }

        public void bind(AggTaskGroup taskGroup, BatchModeListener operate, MallTaskAggPresenter presenter) {
            this.taskGroup = taskGroup;
            this.operate = operate;
            // Position 0 hides the top divider and shows the bottom one; every other position does
            // the reverse.
            SafeCollections.setVisibility(topDivider, getAdapterPosition() == 0 ? View.GONE : View.VISIBLE);
            SafeCollections.setVisibility(bottomDivider, getAdapterPosition() == 0 ? View.VISIBLE : View.GONE);
            SafeCollections.setText(titleText, taskGroup.senderAddress);
            SafeCollections.setText(infoText, taskGroup.senderContact);
            // A null or empty time range hides the subtitle, so a recycled row does not keep text
            // from an earlier group.
            if (TextUtils.isEmpty(taskGroup.pickTimeRange)) {
                subtitleText.setVisibility(View.GONE);
            } else {
                subtitleText.setVisibility(View.VISIBLE);
                SafeCollections.setText(subtitleText, taskGroup.pickTimeRange);
            }
            checkIcon.setSelected(taskGroup.hasReceiptSns());
            checkArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection state is read at click time. If the group already has receipts, an
                    // empty list clears them; otherwise the group's own receipt list is offered,
                    // and applySelectedReceipts trims it to capacity.
                    final boolean hasReceiptSns = taskGroup.hasReceiptSns();
                    applySelectedReceipts(taskGroup,  hasReceiptSns ? new ArrayList<>() : taskGroup.getReceiptSnList(), presenter);
                }
            });
            updateCountdown(taskGroup);
            bindItemClick(presenter);
        }

        /**
         * Refreshes the package count, then sets the card click that fetches detail for the
         * group's receipts and shows the detail dialog.
         */
        private void bindItemClick(MallTaskAggPresenter presenter) {
            updatePackageCount(taskGroup);
            final long branchId = taskGroup.branchId;
            // guard against repeated detail requests and stacked dialogs
            final boolean[] requesting = {false};
            // The flags are one-element arrays so the anonymous listeners can change them. Each
            // bind makes new ones, so a rebound holder starts with both false.
            final boolean[] dialogShowing = {false};
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no receipts there is nothing to request, so the tap only logs an error.
                    if (SafeCollections.size(taskGroup.getReceiptSnList()) == 0) {
                        PLog.e("AggregateCardViewBinder", "fatal exception, bad params");
                        return;
                    }
                    if (requesting[0]) {
                        PLog.i("AggregateCardViewBinder", "fast click, isRequestingAggDetail");
                        return;
                    }
                    // Set before the request so that taps during loading are dropped; onFailed
                    // clears it so a later tap can retry.
                    requesting[0] = true;
                    MallAggDetailPresenter mallAggDetailPresenter = new MallAggDetailPresenter();
                    mallAggDetailPresenter.requestAggDetailList(itemView.getContext(), taskGroup.getReceiptSnList(), branchId, new AggDetailCallback() {
                        @Override
                        public void onLoaded(AggDetailResponse aggDetailResponse) {
                            PLog.i("AggregateCardViewBinder", "onMallAggDetailReady, dialog show");
                            MallAggDetailDialog userListDialog = new MallAggDetailDialog();
                            // Dialog callbacks route back into this holder. A new list goes
                            // through the same capping as the checkbox, and a single removal goes
                            // through removeReceipt.
                            userListDialog.setData(aggDetailResponse, taskGroup, new MallCheckWeightCallback() {

                                @Override
                                public void onListChanged(List<String> receiptSnList) {
                                    PLog.i("AggregateCardViewBinder", "onMallAggDetailListSelected receiptSnList: " + receiptSnList);
                                    applySelectedReceipts(taskGroup, receiptSnList, presenter);
                                }

                                @Override
                                public void onItemSelected(TaskAggDetail taskAggDetail) {
                                    PLog.i("AggregateCardViewBinder", "onMallAggDetailRemove receiptSn: "
                                            + taskAggDetail.receiptSn + ", branchId: " + taskAggDetail.branchId
                                            + ", showStatusDesc: " + taskAggDetail.showStatusDesc);
                                    removeReceipt(taskGroup, taskAggDetail);
                                }
                            }, presenter);
                            userListDialog.setDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogShowing[0] = false;
                                }
                            });
                            // Showing the dialog needs a FragmentActivity's fragment manager. If
                            // the context is not one, or a dialog from this card is still open,
                            // nothing is shown and the attempt is logged.
                            if (itemView.getContext() instanceof FragmentActivity && !dialogShowing[0]) {
                                dialogShowing[0] = true;
                                userListDialog.show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), "mall_agg_detail");
                            } else {
                                PLog.i("AggregateCardViewBinder", "show dialog error, isShowingDialog: " + dialogShowing[0]);
                            }
                        }

                        @Override
                        public void onFailed() {
                            requesting[0] = false;
                        }
                    });
                }
            });
        }

        /**
         * Capacity is the receipts the group already holds plus what the presenter still has free.
         * Example: a set of 3 with 2 remaining gives avaSize 5, so a list of 7 keeps its first 5,
         * stores them on the group and shows the upper-limit toast because 5 < 7. An empty list
         * gives endIndexPlusOne 0 and clears the group. Without a presenter, the call only logs.
         */
        private void applySelectedReceipts(AggTaskGroup taskGroup, List<String> receiptSnList, MallTaskAggPresenter mallTaskAggPresenter) {
            if (mallTaskAggPresenter == null) {
                PLog.e("AggregateCardViewBinder", "doSelectAndProcessUi mallTaskAggPresenter is null");
                return;
            }
            int avaSize = taskGroup.getReceiptSnSet().size() + mallTaskAggPresenter.getRemainingSize();
            int endIndexPlusOne = Math.min(avaSize, SafeCollections.size(receiptSnList));
            List<String> realSelectList = receiptSnList.subList(0, endIndexPlusOne);
            taskGroup.setReceiptSnList(realSelectList);
            PLog.i("AggregateCardViewBinder", "doSelectAndProcessUi " +
                            "branchId: " + taskGroup.branchId + ", avaSize: " + avaSize + ", tarReceiptSnList: "
                            + SafeCollections.size(receiptSnList) + ", endIndexPlusOne: " + endIndexPlusOne
                            + ", realSelectList: " + realSelectList
            );
            if (avaSize < SafeCollections.size(receiptSnList)) {
                ToastUtil.showTextInContext(itemView.getContext(), MallConfig.getUpperLimitMessage());
            }
            checkIcon.setSelected(taskGroup.hasReceiptSns());
            updatePackageCount(taskGroup);
            // The listener receives the trimmed list, not the requested one.
            if (operate != null) {
                operate.onReceiptSnsChanged(realSelectList);
            }

        }

        /**
         * Drops one receipt from the group, refreshes the icon and count, and reports both the
         * group and the removed detail to the listener.
         */
        private void removeReceipt(AggTaskGroup taskGroup, TaskAggDetail taskAggDetail) {
            taskGroup.removeReceiptSn(taskAggDetail);
            checkIcon.setSelected(this.taskGroup.hasReceiptSns());
            updatePackageCount(this.taskGroup);
            if (operate != null) {
                operate.onSelectionChanged(taskGroup, taskAggDetail);
            }
        }

        /**
         * Renders getReceiptSnCount over the size of getReceiptSnList, with the first number
         * coloured. Example: 12 and 20 give 12/20个包裹, with the span covering characters 0 to 2,
         * the digits of 12. A format or colour-parse failure is logged and leaves the previous
         * text.
         */
        private void updatePackageCount(AggTaskGroup taskAggDetail) {
            try {
                String text = String.format("%d/%d个包裹", taskAggDetail.getReceiptSnCount(), taskAggDetail.getReceiptSnList().size());
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFE53B43")),
                        0,
                        ("" + taskAggDetail.getReceiptSnCount()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                countText.setText(builder);
            } catch (Exception e) {
                PLog.e("AggregateCardViewBinder", Log.getStackTraceString(e));
            }
        }

        /**
         * The emitted count is ignored; any emission re-runs updateCountdown for the currently
         * bound group.
         */
        private void onAvailableCountChanged(Integer count) {
            Safe.ifPresentOnUi(this.taskGroup, this::updateCountdown);
        }

        /**
         * A non-positive endTimeStamp hides the countdown. Otherwise the current time is divided
         * by 1000 to compare with endTimeStamp. Example: now 1100 and end 1060 passes 40 with flag
         * true in color_E53B43, while now 1000 and end 1060 passes 60 with flag false in
         * color_fd7d02.
         */
        private void updateCountdown(AggTaskGroup group) {
            if (group.endTimeStamp <= 0) {
                countdownText.setVisibility(View.GONE);
            } else {
                long nowTimeStamp = TimeStamp.getRealLocalTimeV2() / 1000;
                if (nowTimeStamp > group.endTimeStamp) {
                    countdownText.setTextColor(itemView.getContext().getResources().getColor(R.color.color_E53B43));
                    SafeCollections.setText(countdownText, TaskCardViewHolder.formatCountdown(nowTimeStamp - group.endTimeStamp, true));
                    countdownText.setVisibility(View.VISIBLE);
                } else {
                    countdownText.setTextColor(itemView.getContext().getResources().getColor(R.color.color_fd7d02));
                    SafeCollections.setText(countdownText, TaskCardViewHolder.formatCountdown(group.endTimeStamp - nowTimeStamp, false));
                    countdownText.setVisibility(View.VISIBLE);
                }
            }
        }
    }


}
