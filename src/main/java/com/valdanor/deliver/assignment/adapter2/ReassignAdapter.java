/*
 * A list adapter for reassignment requests, where each row lets the courier accept or reject a
 * task that was reassigned to them before a deadline. Each holder fills in the task's text fields,
 * tags, accept and reject buttons and a dial icon. It then shows a countdown to transferApplyTime
 * plus transferOvertimeGap on the accept button. While its view is attached, a holder also
 * observes the view model's resultLiveData, and each emission recomputes the countdown. The
 * OnReassignListener hears about a task when its countdown reaches zero, which happens once per
 * task object, and after a successful accept or reject call. The dial icon fetches the applicant's
 * phone number from the server and then dials it.
 */
package com.valdanor.deliver.assignment.adapter2;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import a.a.a.c;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.SimpleTagAdapter;
import com.valdanor.deliver.assignment.constant.TaskStatus;
import com.valdanor.deliver.assignment.entity.MobileResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.viewmodel.ReassignViewModel;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PhoneUtil;
import com.valdanor.foundation.uikit.utils.ViewObservers;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.HashMap;
import java.util.List;

/**
 * desc: 改派任务列表Adapter
 */
@SuppressWarnings("unchecked")
public class ReassignAdapter extends c<TaskListResponse.TaskInfo, ReassignAdapter.ReassignViewHolder> {

    /**
     * Passed unchanged to every holder the adapter creates, so all rows observe the same live data
     * and report to the same listener.
     */
    private ReassignViewModel viewModel;
    private OnReassignListener listener;
    public ReassignAdapter(ReassignViewModel viewModel, OnReassignListener listener) {
        this.viewModel = viewModel;
        this.listener = listener;
    }

    /**
     * Inflates the row layout without attaching it to the parent and gives the holder the
     * adapter's view model and listener.
     */
    @Override
    public ReassignViewHolder b(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.vh_reassign_item, parent, false);
        return new ReassignViewHolder(view, viewModel, listener);
    }

    /**
     * Delegates all binding to the holder, which keeps the task for later countdown refreshes.
     */
    @Override
    public void a(ReassignViewHolder viewHolder, TaskListResponse.TaskInfo taskInfo) {
        viewHolder.bindTask(taskInfo);
    }

    /**
     * Invoked with the task when its countdown expires or when an accept or reject request
     * succeeds.
     */
    public interface OnReassignListener{
        void onReassign(TaskListResponse.TaskInfo taskInfo);
    }

    protected static class ReassignViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the most recently bound task and is read by onReassignChanged. It is null until
         * the first bind.
         */
        TaskListResponse.TaskInfo taskInfo;
        private SimpleTagAdapter tagAdapter;
        private OnReassignListener listener;

        private TextView statusText;
        private TextView pickCodeText;
        private RecyclerView tagRecyclerView;
        private TextView statusNoticeText;
        private TextView postTypeText;
        private TextView extraText;
        private TextView senderAddressText;
        private TextView senderNameText;
        private TextView distanceText;
        private ImageView statusIcon;
        private TextView timeText;
        private ImageView tipIcon;
        private TextView applicantText;
        private ImageView phoneIcon;
        private Button rejectButton;
        private Button acceptButton;

        public ReassignViewHolder(View itemView, ReassignViewModel viewModel, OnReassignListener listener) {
            super(itemView);
            this.listener = listener;
            statusText = itemView.findViewById(R.id.tv_time);
            pickCodeText = itemView.findViewById(R.id.pc_no_tv);
            tagRecyclerView = itemView.findViewById(R.id.tags_rv);
            statusNoticeText = itemView.findViewById(R.id.tv_delivery_status);
            postTypeText = itemView.findViewById(R.id.tv_package_note);
            extraText = itemView.findViewById(R.id.tv_mall_name);
            senderAddressText = itemView.findViewById(R.id.address_tv);
            senderNameText = itemView.findViewById(R.id.name_tv);
            distanceText = itemView.findViewById(R.id.dis_tv);
            statusIcon = itemView.findViewById(R.id.iv_distance);
            timeText = itemView.findViewById(R.id.time_tv);
            tipIcon = itemView.findViewById(R.id.iv_highText);
            applicantText = itemView.findViewById(R.id.tv_tag);
            phoneIcon = itemView.findViewById(R.id.status_img_iv);
            rejectButton = itemView.findViewById(R.id.btn_left);
            acceptButton = itemView.findViewById(R.id.btn_right);
            tagAdapter = new SimpleTagAdapter();
            tagRecyclerView.setAdapter(tagAdapter);
            // Tags are laid out in a single horizontal row inside the card.
            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            tagRecyclerView.setLayoutManager(layoutManager);
            // Every holder subscribes while its view is attached to a window. The result value
            // itself is unused; it only triggers a countdown refresh.
            ViewObservers.observeWhileAttached(itemView, viewModel.resultLiveData, this::onReassignChanged);
        }

        /**
         * The pick code is shown in parentheses and hidden when empty. A task with the TERMINED
         * status shows a vehicle icon and its waybill number in place of the appointment time.
         */
        private void bindTask(TaskListResponse.TaskInfo taskInfo) {
            this.taskInfo = taskInfo;
            SafeCollections.setText(statusText, taskInfo.taskStatusDesc);
            if (TextUtils.isEmpty(taskInfo.pickCode)) {
                pickCodeText.setVisibility(View.GONE);
            } else {
                SafeCollections.setText(pickCodeText, "(" + taskInfo.pickCode + ")");
                pickCodeText.setVisibility(View.VISIBLE);
            }
            SafeCollections.setText(senderAddressText, taskInfo.senderAddrDetail);
            SafeCollections.setText(senderNameText, taskInfo.senderName);
            SafeCollections.setText(distanceText, taskInfo.distanceDesc);
            if (taskInfo.taskStatus == TaskStatus.TERMINED.code) {
                statusIcon.setImageResource(R.drawable.vehicle);
                SafeCollections.setText(timeText, taskInfo.expressWaybill);
            } else {
                statusIcon.setImageResource(R.drawable.send_time_icon_new);
                SafeCollections.setText(timeText, taskInfo.appointTimeDesc);
            }
            // The text is prefixed with "申请人：" ("Applicant:").
            SafeCollections.setText(applicantText, "申请人：" + taskInfo.applicant);
            bindTags(taskInfo);
            bindButtons(taskInfo);
            bindDialButton(taskInfo);

            // Runs at bind time so the button shows the right time at once, instead of waiting for
            // the next live-data emission.
            updateCountdown(taskInfo);
        }

        /**
         * Ignores the emitted value and refreshes from the stored task rather than from any
         * argument.
         */
        private void onReassignChanged(Integer result) {
            Safe.ifPresentOnUi(taskInfo, this::updateCountdown);
        }

        private void updateCountdown(TaskListResponse.TaskInfo taskInfo) {
            // Both the device time in milliseconds divided by 1000 and the task fields are treated
            // as seconds. For example, apply time 1000, gap 1800 and now 2500 leave 300 s, which
            // formats as 00:05:00.
            long nowTime = TimeStamp.getRealLocalTimeV2() / 1000;
            long count = taskInfo.transferApplyTime + taskInfo.transferOvertimeGap - nowTime;
            if (count <= 0) {
                acceptButton.setText("00:00:00");
                // The flag is set before the listener is called, so later refreshes or rebinds of
                // the same task object never report the expiry again.
                if (null != listener && !taskInfo.reassignHasOverTime) {
                    taskInfo.reassignHasOverTime = true;
                    // When this experiment flag is on (it defaults to false), the listener call is
                    // handed to ThreadPool's UI task runner instead of running inline during the
                    // refresh.
                    if (AbTestManager.getBoolean("fix_index_outof_bound_14600", false)) {
                        PLog.i("ReassignItemHolder", "rm task info, taskId: " + taskInfo.taskId);
                        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "", new Runnable() {
                            @Override
                            public void run() {
                                listener.onReassign(taskInfo);
                            }
                        });
                    } else {
                        listener.onReassign(taskInfo);
                    }
                }
            } else {
                // The accept button doubles as the countdown display.
                acceptButton.setText(formatCountdown(count));
            }
        }

        private void bindTags(TaskListResponse.TaskInfo taskInfo) {
            List<String> tagList = taskInfo.tagList;
            // The tag row is shown only for a non-null, non-empty list. The notice and post-type
            // texts below are likewise hidden when empty.
            if (tagList != null && SafeCollections.size(tagList) != 0) {
                tagRecyclerView.setVisibility(View.VISIBLE);
                tagAdapter.setTags(tagList);
            } else {
                tagRecyclerView.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(taskInfo.taskStatusNoticeDesc)) {
                statusNoticeText.setVisibility(View.GONE);
            } else {
                SafeCollections.setText(statusNoticeText, taskInfo.taskStatusNoticeDesc);
                statusNoticeText.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(taskInfo.postTypeDesc)) {
                SafeCollections.setText(postTypeText, taskInfo.postTypeDesc);
                postTypeText.setVisibility(View.VISIBLE);
            } else {
                postTypeText.setVisibility(View.GONE);
            }
        }

        /**
         * The listeners are replaced on every bind, so each click uses the task from the latest
         * bind, not an earlier one.
         */
        private void bindButtons(TaskListResponse.TaskInfo taskInfo) {
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestOperate(taskInfo, true);
                }
            });
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestOperate(taskInfo, false);
                }
            });
        }

        /**
         * Sends task_id as a string together with the accepted boolean. The loading tip is hidden
         * in both result paths.
         */
        private void requestOperate(TaskListResponse.TaskInfo taskInfo, boolean accepted) {
            PLog.i("ReassignItemHolder", "requestReassignOperate, accepted: " + accepted);
            HashMap<String, Object> jsonParams = new HashMap<>();
            SafeCollections.put(jsonParams, "task_id", taskInfo.taskId + "");
            SafeCollections.put(jsonParams, "accepted", accepted);

            // When the view's context is not a BaseActivity, such as a wrapped context, no tip is
            // shown or hidden.
            BaseActivity activity = itemView.getContext() instanceof BaseActivity ? (BaseActivity) itemView.getContext() : null;
            Safe.ifPresent(activity, ReassignViewHolder::showLoading);
            HttpUtils.postJsonObject("/api/logistics_roubaix/task/re_assign/option",
                    "processReassignOperate", jsonParams, new ParsedCallback<BaseHttpEntity>() {
                @Override
                public void onResult(int code, BaseHttpEntity response) {
                    Safe.ifPresent(activity, BaseActivity::hideTip);
                    PLog.i("ReassignItemHolder", "code: " + code + ", response.succ:" + (response == null ? "" : response.success));
                    // A null response only hides the tip and logs, with no toast and no listener
                    // call.
                    if (response != null) {
                        if (response.success) {
                            if (listener != null) {
                                listener.onReassign(taskInfo);
                            }
                            // The toast reads "reassignment accepted, please pick up promptly" or
                            // "reassignment rejected".
                            ToastUtil.showTextInContext(itemView.getContext(), accepted ? "已接收改派，请及时取件！" : "已拒绝改派");
                        } else {
                            // When success is false, the server's errorMsg is shown and the
                            // listener is not called.
                            ToastUtil.showTextInContext(itemView.getContext(), response.errorMsg);
                        }
                    }
                }

                @Override
                public void onRawResult(int code, String errorMsg) {
                    Safe.ifPresent(activity, BaseActivity::hideTip);
                    ToastUtil.showTextInContext(itemView.getContext(), errorMsg);
                    PLog.i("ReassignItemHolder", "code: " + code + ", " + "errorMsg:" + errorMsg);
                }
            });
        }

        /**
         * Static so it can be passed as a method reference that takes the activity. It uses the
         * message style, where the tag loader uses the black style.
         */
        private static void showLoading(BaseActivity baseActivity) {
            baseActivity.showTipWithOptions("", true, new String[]{ProgressStyle.MESSAGE.styleName});
        }

        private void bindDialButton(TaskListResponse.TaskInfo taskInfo) {
            phoneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that fall inside the 1000 ms debounce window are only logged. Every
                    // other click fetches the number again, with no loading tip.
                    if (!Debounce.isWithinInterval(1000)) {
                        HashMap<String, Object> map = new HashMap<>();
                        SafeCollections.put(map, "task_id", taskInfo.taskId + "");
                        HttpUtils.postJsonObject("/api/logistics_roubaix/task/transfer/applicant/phone",
                                "processReassignDial", map, new ParsedCallback<MobileResponse>() {
                                    @Override
                                    public void onResult(int errorCode, MobileResponse response) {
                                        if (response != null && response.success) {
                                            // Dials the returned mobile number. A failed or null
                                            // response is only logged.
                                            Safe.ifPresent(response.data, this::dialMobile);
                                        } else {
                                            PLog.w("ReassignItemHolder", "response: " + response);
                                        }
                                    }

                                    @Override
                                    public void onRawResult(int errorCode, String errorMsg) {
                                        PLog.e("ReassignItemHolder", "code: " + errorCode + ", errorMsg: " + errorMsg);
                                    }

                                    private void dialMobile(MobileResponse.MobileData mobileData) {
                                        PhoneUtil.dialPhone(itemView.getContext(), mobileData.mobile);
                                    }
                                });
                    } else {
                        PLog.e("TakeCardViewBinder", "click fast");
                    }
                }
            });
        }

        /**
         * Splits the seconds into hours, minutes and seconds, and hours are not capped at 24. For
         * example, 3725 s gives 1 h, 2 m and 5 s, so the label reads "接受改派(01:02:05后失效)", meaning
         * accept reassignment, expires in 01:02:05. 90000 s gives 25:00:00.
         */
        private static String formatCountdown(long countdownTime) {
            long s = countdownTime % 60;
            long m = (countdownTime / 60) % 60;
            long h = countdownTime / 3600;
            return SafeFormatUtils.safeFormat("接受改派(%02d:%02d:%02d后失效)", h, m, s);
        }

    }
}
