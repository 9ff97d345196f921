/*
 * Fills mall task cards in a RecyclerView from task detail records. Each card shows a countdown to
 * the task's end time, lets the user edit the task's remark, fetches and dials the sender's
 * number, and opens the task's jump URL when clicked. The adapter only creates holders and passes
 * TaskListResponse2.TaskDetail items to TaskCardViewHolder.bind. bind stores the item in the
 * holder's task field and fills every view from it. That field is read later by the click
 * handlers, the remark dialog and the countdown observer, so they act on whichever task was bound
 * last.
 */
package com.valdanor.deliver.assignment.mall.aggcard2;

import list.adapter.base.BaseAdapter;

import android.app.Activity;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.MallTagAdapter;
import com.valdanor.deliver.assignment.entity.MobileResultResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse2;
import com.valdanor.deliver.assignment.mall.constant.TaskStatus;
import com.valdanor.deliver.assignment.mall.viewmodel.BaseMallViewModel;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PhoneUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.dialog.InputDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.foundation.uikit.utils.ViewObservers;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creation and binding arrive through BaseAdapter's hooks and are forwarded to TaskCardViewHolder.
 * The listener given here is handed to every card at bind time.
 */
public class MallTaskCardAdapter extends BaseAdapter {

    private BaseMallViewModel viewModel;
    private ActionListener listener;
    private boolean flag;

    /**
     * With this constructor the listener stays null and flag stays false.
     */
    public MallTaskCardAdapter(BaseMallViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public MallTaskCardAdapter(BaseMallViewModel viewModel, ActionListener listener, boolean flag) {
        this.viewModel = viewModel;
        this.listener = listener;
        this.flag = flag;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        // The cast holds because createViewHolder only ever builds TaskCardViewHolder instances.
        onBindViewHolder((TaskCardViewHolder) holder, object);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return onCreateViewHolder(layoutInflater, viewGroup);
    }

    public TaskCardViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return TaskCardViewHolder.create(layoutInflater, viewGroup, viewModel);
    }

    public void onBindViewHolder(TaskCardViewHolder taskCardViewHolder, Object object) {
        // Items of any other type are skipped, so the holder keeps showing whatever it was bound
        // with before.
        if (object instanceof TaskListResponse2.TaskDetail) {
            taskCardViewHolder.bind((TaskListResponse2.TaskDetail) object, listener);
        }
    }

    /**
     * The default empty body lets an implementation leave out onTaskClick and still compile.
     */
    public interface ActionListener {
        default void onTaskClick(int position, TaskListResponse2.TaskDetail taskDetail) {
        }
    }

    /**
     * One holder is reused for many tasks in turn. Its views are looked up once in the constructor
     * and refilled on each bind.
     */
    public static class TaskCardViewHolder extends RecyclerView.ViewHolder {

        private static final String TAG = "MallTaskCardViewBinder";

        private BaseMallViewModel viewModel;

        private ConstraintLayout cardLayout;
        private TextView titleView;
        private TextView countdownView;
        private TextView statusView;
        private TextView codeView;
        private TextView addressView;
        private ImageView phoneButton;
        private ImageView moreButton;
        private RecyclerView imageList;
        private TextView deliveryInfoView;
        private TextView remarkView;
        private TextView tagView;
        private View topDivider;
        private View bottomDivider;
        private MallTagAdapter imageAdapter;

        /**
         * Set by bind and null before the first bind. bindRemark, bindPhoneButton,
         * bindDeliveryInfo, the popup and the countdown refresh all read this field rather than a
         * parameter.
         */
        private TaskListResponse2.TaskDetail task;

        /**
         * Private, so holders are built only through create, which inflates the card layout first.
         */
        private TaskCardViewHolder(View itemView, BaseMallViewModel viewModel) {
            super(itemView);

            cardLayout = itemView.findViewById(R.id.cl_task_card);
            titleView = itemView.findViewById(R.id.tv_head_title);
            countdownView = itemView.findViewById(R.id.tv_time);
            statusView = itemView.findViewById(R.id.tv_status);
            codeView = itemView.findViewById(R.id.tv_code);
            addressView = itemView.findViewById(R.id.tv_address);
            phoneButton = itemView.findViewById(R.id.iv_contact);
            moreButton = itemView.findViewById(R.id.iv_more);
            imageList = itemView.findViewById(R.id.rv_images);
            deliveryInfoView = itemView.findViewById(R.id.tv_delivery_info);
            remarkView = itemView.findViewById(R.id.tv_remark);
            tagView = itemView.findViewById(R.id.tv_mark);
            topDivider = itemView.findViewById(R.id.v_divider2);
            bottomDivider = itemView.findViewById(R.id.v_divider3);

            this.viewModel = viewModel;

            // 标签列表初始化
            this.imageAdapter = new MallTagAdapter();
            imageList.setAdapter(this.imageAdapter);
            // The tag list scrolls horizontally inside the card, and one MallTagAdapter is reused
            // across binds.
            imageList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));

            // 卡片显示期间观察数据变化, 刷新倒计时
            ViewObservers.observeWhileAttached(itemView, viewModel.countLiveData, this::onStatusChanged);
        }

        public static TaskCardViewHolder create(LayoutInflater inflater, ViewGroup viewGroup, BaseMallViewModel viewModel) {
            // attachToRoot is false because the RecyclerView adds the row to the parent itself.
            View view = inflater.inflate(R.layout.mall_view_holder_task_card, viewGroup, false);
            return new TaskCardViewHolder(view, viewModel);
        }

        /**
         * 卡片数据绑定
         *
         * @param taskDetail     taskDetail
         * @param actionListener actionListener
         */
        public void bind(TaskListResponse2.TaskDetail taskDetail, ActionListener actionListener) {
            // This must be assigned before the helper calls below, since several of them read task
            // instead of taking the item as a parameter.
            task = taskDetail;

            // The top divider is hidden only when the card is at adapter position 0 and not
            // selected. A selected first card and every later card show it.
            if (getAdapterPosition() == 0 && !taskDetail.selected) {
                SafeCollections.a(topDivider, View.GONE);
            } else {
                SafeCollections.a(topDivider, View.VISIBLE);
            }

            // The tag view appears only when the task is selected and completeTime is non-empty.
            // Otherwise it is hidden, even if completeTime has a value.
            if (taskDetail.selected && !TextUtils.isEmpty(taskDetail.completeTime)) {
                tagView.setVisibility(View.VISIBLE);
                SafeCollections.a(tagView, taskDetail.completeTime);
            } else {
                tagView.setVisibility(View.GONE);
            }

            // A fresh listener is set on every bind, so a click uses the listener and task from
            // the latest bind.
            cardLayout.setOnClickListener(v -> onCardClick(actionListener, taskDetail, v));

            // The views receive fields whose names do not match them: the status view gets
            // senderAddress and the address view gets senderContact.
            SafeCollections.a(titleView, taskDetail.showStatusDesc);
            SafeCollections.a(statusView, taskDetail.senderAddress);
            SafeCollections.a(addressView, taskDetail.senderContact);

            // The code view shows pickTimeRange and is hidden when that string is null or empty.
            if (TextUtils.isEmpty(taskDetail.pickTimeRange)) {
                codeView.setVisibility(View.GONE);
            } else {
                codeView.setVisibility(View.VISIBLE);
                SafeCollections.a(codeView, taskDetail.pickTimeRange);
            }

            bindImages(taskDetail);
            bindMoreButton();
            bindPhoneButton();
            bindCountdown(taskDetail);
            bindDeliveryInfo();
            bindRemark();
        }

        /**
         * 卡片点击: 通知外部监听, 再按任务的 jumpUrl 跳转
         *
         * @param listener 点击回调
         * @param taskDetail 被点击的任务
         * @param view view
         */
        private void onCardClick(ActionListener listener, TaskListResponse2.TaskDetail taskDetail, View view) {
            // The external listener is notified before routing, and routing to jumpUrl happens
            // whether or not a listener was given.
            Safe.ifPresent(listener, (l) -> notifyTaskClick(taskDetail, l));
            UrlRouter.getInstance().open(cardLayout.getContext(), taskDetail.jumpUrl);
        }

        /**
         * 给外部通知点击事件
         *
         * @param taskDetail taskDetail
         * @param listener listener
         */
        private void notifyTaskClick(TaskListResponse2.TaskDetail taskDetail, ActionListener listener) {
            // The position is read at click time, not at bind time. RecyclerView returns
            // NO_POSITION (-1) when the item's position is not currently known.
            listener.onTaskClick(getAdapterPosition(), taskDetail);
        }

        /**
         * 标签列表
         *
         * @param taskDetail taskDetail
         */
        private void bindImages(TaskListResponse2.TaskDetail taskDetail) {
            List<String> tags = taskDetail.tagList;
            // A null or empty list only hides the row. The tag adapter keeps its previous items
            // until a non-empty list replaces them.
            if (tags == null || SafeCollections.a(tags) == 0) {
                imageList.setVisibility(View.GONE);
            } else {
                imageList.setVisibility(View.VISIBLE);
                imageAdapter.setItems(tags);
            }
        }

        /**
         * 更多按钮
         */
        private void bindMoreButton() {
            // The popup reads task when it is opened, so it reflects the task bound at that
            // moment.
            moreButton.setOnClickListener((v) -> showMorePopup(v));
        }

        private void showMorePopup(View view) {
            PLog.i(TAG, "popupWin show, processMoreBtn, taskId: " + task.receiptSn);
            View inflate = LayoutInflater.from(itemView.getContext()).inflate(R.layout.mall_popup_window_more_click, null);
            // The popup wraps its content, and the final argument makes it focusable.
            PopupWindow popupWindow = new PopupWindow(inflate, ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT, true);

            //备注管理
            TextView textView = inflate.findViewById(R.id.tv_remark_manage);
            // The single remark-management entry opens the same remark dialog that tapping the
            // remark text opens.
            textView.setOnClickListener(v -> onPopupItemClicked(popupWindow, v));

            //测量弹窗尺寸
            inflate.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            //获取准备用来给popupWindow定位的anchorView的位置
            int[] location = new int[2];
            moreButton.getLocationOnScreen(location);
            // The content is measured with UNSPECIFIED specs so its natural height is known before
            // it is shown. The popup opens above the anchor when the anchor's screen position plus
            // the anchor height plus the popup height exceeds full screen height minus 62dp plus
            // the nav bar height. For example, with 2200px full height, 62dp as 186px and a 120px
            // nav bar, the limit is 2134. A sum of 2060 opens below; 2160 opens above, shifted up
            // by the anchor and popup heights. Both cases shift left by 76dp.
            int popupHeight = inflate.getMeasuredHeight();
            //判断popupWindow显示在锚点下方时是否会超出可用区域
            if (SafeCollections.a(location, 1) + moreButton.getHeight() + popupHeight > ScreenUtil.getFullScreenHeight((Activity) itemView.getContext())
                    - ScreenUtil.dip2px(62.0f) + ScreenUtil.getNavBarHeight(itemView.getContext())) {
                //在锚View的上方显示
                SensitiveApiGuard.showAsDropDownSafe(popupWindow, moreButton, -ScreenUtil.dip2px(76.0f), -moreButton.getHeight() - popupHeight);
            } else {
                //在锚View的下方显示
                SensitiveApiGuard.showAsDropDownSafe(popupWindow, moreButton, -ScreenUtil.dip2px(76.0f), 0);
            }
        }

        /**
         * The dialog is requested before the popup is dismissed, and both happen on each tap.
         */
        private void onPopupItemClicked(PopupWindow popupWindow, View v) {
            showRemarkDialog();
            popupWindow.dismiss();
        }

        /**
         * 备注绑定
         */
        private void bindRemark() {
            // When the remark is non-empty it is shown with a "备注：" prefix, and tapping it opens
            // the edit dialog.
            if (TextUtils.isEmpty(task.remark)) {
                remarkView.setVisibility(View.GONE);
            } else {
                SafeCollections.a(remarkView, "备注：" + task.remark);
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setOnClickListener(this::onRemarkClicked);
            }
        }

        private void onRemarkClicked(View v) {
            showRemarkDialog();
        }

        /**
         * 用于弹出添加备注弹窗。
         */
        private void showRemarkDialog() {
            // Captured before the dialog opens because the holder may be rebound to another task
            // while the dialog or the request is pending. The request parameters and the success
            // write-back both use this reference.
            final TaskListResponse2.TaskDetail remarkTask = task;
            try {
                // The context is cast to FragmentActivity, and the input is prefilled with the
                // current remark. A failing cast or a failure inside the call lands in the catch
                // below.
                DialogUtil.showInputDialog((FragmentActivity) itemView.getContext(), "添加备注", task.remark, "取消", "确定", 200, new InputDialog.InputListener() {
                    @Override
                    public void onCancel(View v) {
                    }

                    @Override
                    public void onConfirm(View v, String content, InputDialog inputDialog) {
                        PLog.i(TAG, "content: " + content);
                        Map<String, String> params = new HashMap<>();
                        // branchId is sent as its decimal string, and the remark content is sent
                        // exactly as typed, including an empty string.
                        SafeCollections.a(params, "receipt_sn", remarkTask.receiptSn);
                        SafeCollections.a(params, "remark_info", content);
                        SafeCollections.a(params, "branch_id", String.valueOf(remarkTask.branchId));

                        // The body carries receipt_sn, remark_info and branch_id. The result comes
                        // back through ParsedCallback as a parsed BaseHttpEntity or a raw string.
                        HttpUtils.postWithBody("/api/logistics_roubaix/kiana/mall/delivery/add/remark", null, params, new ParsedCallback<BaseHttpEntity>() {
                            @Override
                            public void onResult(int code, BaseHttpEntity response) {
                                if (response != null) {
                                    PLog.i(TAG, "remark request, code: " + code + ", response errorCode: " + response.errorCode + ", errorMsg: " + response.errorMsg);
                                    if (response.success && remarkView != null) {
                                        // On success, the remark is written into the task the
                                        // request was sent for, and the view is updated in place
                                        // without a rebind only while that task is still bound. An
                                        // empty remark hides the view.
                                        remarkTask.remark = content;
                                        if (task != remarkTask) {
                                            // 卡片已绑定其他任务, 不刷新视图
                                        } else if (TextUtils.isEmpty(task.remark)) {
                                            remarkView.setVisibility(View.GONE);
                                        } else {
                                            SafeCollections.a(remarkView, "备注：" + task.remark);
                                            remarkView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    // The dialog is dismissed only on success, so after a failure
                                    // the typed text stays open for another try while errorMsg is
                                    // shown as a toast.
                                    if (response.success) {
                                        ToastUtil.showText("修改成功");
                                        Safe.ifPresent(inputDialog, DialogFragment::dismiss);
                                    } else {
                                        ToastUtil.showText(response.errorMsg);
                                    }

                                } else {
                                    PLog.e(TAG, "remark request error, response null, taskId: " + task.receiptSn);
                                }
                            }

                            @Override
                            public void onRawResult(int code, String content) {
                                // The raw content string is both logged and shown to the user as
                                // the toast text.
                                PLog.i(TAG, "remark request fail, taskId: " + task.receiptSn +
                                        ", code: " + code + ", errorMsg: " + content);
                                ToastUtil.showText(content);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // The exception is logged at info level and swallowed, so no dialog appears and
                // nothing else changes.
                PLog.i(TAG, Log.getStackTraceString(e));
            }
        }

        /**
         * 电话绑定
         */
        private void bindPhoneButton() {
            // For canceled or terminal tasks the phone button is hidden only when the A/B switch
            // is on; the call defaults to false if the switch is absent. In every other case the
            // click listener is set and the button is shown.
            if (task.showStatus == TaskStatus.CANCELED.getValue() ||
                    task.showStatus == TaskStatus.TERMINAL.getValue()) {
                if (AbTestManager.getBoolean("ab_done_mall_task_phone_hide_14300", false)) {
                    SafeCollections.a(phoneButton, View.GONE);
                    return;
                }
            }
            phoneButton.setOnClickListener(this::onPhoneClicked);
            SafeCollections.a(phoneButton, View.VISIBLE);
        }

        /**
         * Clicks are dropped with a log line when Debounce.isWithinInterval(1000L) reports true.
         * Otherwise the sender's number is requested from the server on each click.
         */
        private void onPhoneClicked(View v) {
            if (Debounce.isWithinInterval(1000L)) {
                PLog.e("TakeCardViewBinder", "click fast");
                return;
            }
            // 电话逻辑
            Map<String, String> body = new HashMap<>(2);
            SafeCollections.a(body, "receipt_sn", String.valueOf(task.receiptSn));
            SafeCollections.a(body, "branch_id", String.valueOf(task.branchId));
            // receipt_sn goes through String.valueOf here as well. ActivityCallback is bound to
            // the card's context cast to Activity.
            HttpUtils.postWithBody("/api/logistics_roubaix/kiana/mall/delivery/sender/mobile", null, body, new ActivityCallback<MobileResultResponse>((Activity)itemView.getContext()) {
                @Override
                public void onSuccess(MobileResultResponse simpleResponse) {
                    super.onSuccess(simpleResponse);
                    // Dialing happens only when the response carries a result object, using that
                    // result's mobile field.
                    Safe.ifPresent(simpleResponse.result, this::dialMobile);
                }

                private void dialMobile(MobileResultResponse.MobileResult mobileResult) {
                    PhoneUtil.dialPhone(itemView.getContext(), mobileResult.mobile);
                }
            });
        }

        /**
         * 观察到的数据变化时刷新倒计时
         *
         * @param objectIntegerValue 观察到的值
         */
        private void onStatusChanged(Integer objectIntegerValue) {
            // The observed value is ignored. Only the current task's end time is used to redraw
            // the countdown, and nothing happens before the first bind.
            Safe.ifPresentOnUi(task, this::bindCountdown);
        }

        private void bindCountdown(TaskListResponse2.TaskDetail taskDetail) {
            // An end time of zero or less means the task has no deadline, so the countdown is
            // hidden.
            if (taskDetail.endTimeStamp <= 0) {
                countdownView.setVisibility(View.GONE);
                return;
            }
            // The local time is divided by 1000, so endTimeStamp is compared as seconds.
            long currentTimeStamp = TimeStamp.getRealLocalTimeV2() / 1000L;
            // Past the end time, the view shows elapsed overdue time in red. At or before it, the
            // view shows remaining time in orange, so an exact match shows 00:00:00 remaining.
            if (currentTimeStamp > taskDetail.endTimeStamp) {
                countdownView.setTextColor(itemView.getContext().getResources().getColor(R.color.color_E53B43));
                SafeCollections.a(countdownView, formatCountdown(currentTimeStamp - taskDetail.endTimeStamp, true));
                countdownView.setVisibility(View.VISIBLE);
            } else {
                countdownView.setTextColor(itemView.getContext().getResources().getColor(R.color.color_fd7d02));
                SafeCollections.a(countdownView, formatCountdown(taskDetail.endTimeStamp - currentTimeStamp, false));
                countdownView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 倒计时格式化
         *
         * @param seconds   seconds
         * @param isOverDue isOverDue
         * @return String
         */
        public static String formatCountdown(long seconds, boolean isOverDue) {
            // 超时时长最多按 7 天显示
            if (seconds > 604800L && isOverDue) {
                // Only overdue time is capped. For example, 700000 overdue seconds become 604800
                // and display as 168:00:00, while remaining time has no cap.
                seconds = 604800L;
            }
            // Hours are not wrapped at 24. For example, 90061 seconds gives hour 25, minute 1,
            // second 1, so the text reads 25:01:01.
            long second = seconds % 60L;
            long minute = (seconds / 60L) % 60L;
            long hour = seconds / 3600L;

            if (!isOverDue) {
                return SafeFormatUtils.safeFormat("%02d:%02d:%02d后超时", hour, minute, second);
            } else {
                return SafeFormatUtils.safeFormat("已超时%02d:%02d:%02d", hour, minute, second);
            }
        }

        /**
         * 取货信息装填
         */
        private void bindDeliveryInfo() {
            // The pick code is shown wrapped in parentheses and is hidden when null or empty.
            if (TextUtils.isEmpty(task.pickCode)) {
                deliveryInfoView.setVisibility(View.GONE);
            } else {
                SafeCollections.a(deliveryInfoView, "(" + task.pickCode + ")");
                deliveryInfoView.setVisibility(View.VISIBLE);
            }
        }

    }
}
