/*
 * Shows each pickup task in the assignment list as a card and links the card's taps to network
 * requests, dialogs and page routes. On each bind, the outer binder checks whether a() returns a
 * FilterAdapter; if so, it reads that adapter's pin flag and next-page flag and passes them to the
 * holder with the task. The holder fills texts and visibilities, works out whether the info row
 * fits beside the title, and keeps the last bound task in currentTask so that status updates from
 * the shared view model can redraw the overtime and countdown texts. Taps open the detail route, a
 * more-actions popup, the remark dialog, sender photos, or a call flow that pre-checks, may warn
 * or ask for a contact way, then requests and dials a number. Pin results come back through
 * OnTopChangeListener.
 */
package com.valdanor.deliver.assignment.adapter2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import a.a.a.c;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.FilterAdapter;
import com.valdanor.deliver.assignment.adapter.SimpleTagAdapter;
import com.valdanor.deliver.assignment.constant.TaskStatus;
import com.valdanor.deliver.assignment.dialog.ContactFriendlyWarnAlert;
import com.valdanor.deliver.assignment.dialog.ContactWayChooseDialog;
import com.valdanor.deliver.assignment.dialog.RemarkDialog;
import com.valdanor.deliver.assignment.entity.ContractCheckResponse;
import com.valdanor.deliver.assignment.entity.RemarkTagsResponse;
import com.valdanor.deliver.assignment.entity.SenderPhoneResponse;
import com.valdanor.deliver.assignment.entity.SenderPhotoResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.fragment.AssignmentFragment;
import com.valdanor.deliver.assignment.viewmodel.AssignmentViewModel;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PhoneUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.AgreementSpanUtils;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.foundation.uikit.utils.ViewObservers;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds TaskInfo items to TaskCardViewHolder instances. Every holder it creates shares the same
 * view model, and the listener is passed through on each bind rather than stored in the holder.
 */
public class TaskCardViewBinder extends c<TaskListResponse.TaskInfo, TaskCardViewBinder.TaskCardViewHolder> {

  /**
   * Shared with every holder: its statusLiveData triggers redraws, and it receives the tapped
   * task's id, group and refresh flag before the detail page opens.
   */
  private AssignmentViewModel viewModel;
  /**
   * Stays null when the single-argument constructor is used; it is handed unchanged to each bind
   * and from there to the popup's pin entry.
   */
  private OnTopChangeListener listener;

  public TaskCardViewBinder(@NonNull AssignmentViewModel viewModel) {
    this.viewModel = viewModel;
  }

  public TaskCardViewBinder(@NonNull AssignmentViewModel viewModel, @NonNull OnTopChangeListener listener) {
    this.viewModel = viewModel;
    this.listener = listener;
  }

  @NonNull
  @Override
  public TaskCardViewHolder b(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Creating through the factory keeps view lookup, tag list setup and status observer
    // registration in one place for every new card.
    return TaskCardViewHolder.create(inflater, parent, viewModel);
  }

  @Override
  public void a(@NonNull TaskCardViewHolder holder,
      @NonNull TaskListResponse.TaskInfo info) {
    // Both flags stay false unless a() is a FilterAdapter, so the pin entry is hidden and the
    // second-row header rule below does not apply.
    boolean hasPin = false;
    boolean hasNextPage = false;
    if (a() instanceof FilterAdapter) {
      hasPin = ((FilterAdapter) a()).enabled;
      hasNextPage = ((FilterAdapter) a()).isHasNextPage();
    }
    holder.bind(info, listener, hasPin, hasNextPage);
  }

  /**
   * Holds the view references of one card, rebinding them each time the list recycles the card for
   * another task.
   */
  static class TaskCardViewHolder extends RecyclerView.ViewHolder {

    private AssignmentViewModel viewModel;
    private ConstraintLayout contentLayout;
    private TextView statusText;//状态描述
    private TextView addressText; //寄件地址
    private ConstraintLayout infoLayout;
    private TextView timeText;//预约时间
    private TextView nameText;//寄件人姓名
    private TextView distanceText;//取件距离
    private ImageView timeIcon;
    private ImageView callButton;//电话按钮
    private ImageView moreButton;//更多按钮
    private ImageView callStatusIcon;//呼叫状态
    private RecyclerView tagList;//用于显示标签列表
    private TextView pickCodeText;//取件码
    private TextView remarkText;//备注
    private TextView noticeText;//状态提示
    private TextView overtimeText;//超时提示
    private ImageView noticeIcon;
    private ImageView topIcon;//置顶标识
    private View headerView;//标题容器
    private View dividerView;
    private TextView postTypeText;
    private TextView profileText;
    private ConstraintLayout profileLayout;

    /**
     * The task from the latest bind, null until the first one; refresh reads it on status changes
     * and requestPin captures it when a pin request starts.
     */
    private TaskListResponse.TaskInfo currentTask;

    /**
     * Created once per holder and refilled through setTags on every bind, so tag views are reused
     * across tasks.
     */
    private SimpleTagAdapter tagAdapter;
    private TextView groupText;
    private TextView countdownText;//改派申请倒计时

    public static TaskCardViewHolder create(LayoutInflater inflater, ViewGroup parent,
        AssignmentViewModel viewModel) {
      View view = inflater.inflate(R.layout.view_holder_task_card, parent, false);
      return new TaskCardViewHolder(view, viewModel);
    }

    private TaskCardViewHolder(View v, AssignmentViewModel viewModel) {
      super(v);
      contentLayout = v.findViewById(R.id.content_layout);
      // The top marker is searched inside contentLayout, not the whole card view.
      topIcon = contentLayout.findViewById(R.id.image_top);
      statusText = v.findViewById(R.id.tv_status_desc);
      noticeText = v.findViewById(R.id.tv_samp_exp_desc);
      overtimeText = v.findViewById(R.id.tv_overtime_desc);
      noticeIcon = v.findViewById(R.id.image_speed);
      addressText = v.findViewById(R.id.tv_address);
      timeText = v.findViewById(R.id.tv_appoint_time);
      nameText = v.findViewById(R.id.tv_sender_name);
      distanceText = v.findViewById(R.id.tv_distance);
      postTypeText = v.findViewById(R.id.tv_post_type);
      timeIcon = v.findViewById(R.id.image_time);
      callButton = v.findViewById(R.id.image_phone);
      moreButton = v.findViewById(R.id.image_more);
      callStatusIcon = v.findViewById(R.id.image_call_status);
      tagList = v.findViewById(R.id.rv_tags);
      pickCodeText = v.findViewById(R.id.tv_pick_code);
      remarkText = v.findViewById(R.id.tv_remark);
      groupText = v.findViewById(R.id.tv_time_header);
      headerView = v.findViewById(R.id.header_container);
      dividerView = v.findViewById(R.id.v_divider);
      infoLayout = v.findViewById(R.id.address_info_layout);
      countdownText = v.findViewById(R.id.tv_time_count_down);
      profileLayout = v.findViewById(R.id.profile_layout);
      profileText = v.findViewById(R.id.tv_sender_profile);

      this.viewModel = viewModel;

      tagAdapter = new SimpleTagAdapter();
      tagList.setAdapter(tagAdapter);
      // Tags run in one horizontal row; bindLayout estimates their width to choose the info row's
      // position.
      tagList.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false));

      // The observer is registered only while the card's view is attached to a window, so a holder
      // that is no longer shown stops receiving updates. Each status change re-runs refresh with
      // whatever task was bound last.
      ViewObservers.observeWhileAttached(v, viewModel.statusLiveData, this::refresh);
    }

    //状态变化时刷新超时和倒计时文案
    private void refresh(Integer statusId) {
      // Only the two time-dependent texts are recomputed, so a status change does not rebind the
      // whole card.
      Safe.ifPresentOnUi(currentTask, task -> bindOvertime(task));
      Safe.ifPresentOnUi(currentTask, task -> bindCountdown(task));
    }

    /**
     * Sets every view on the card for this task. Each branch sets both the visible and the hidden
     * state, because a recycled holder still carries the previous task's state.
     */
    public void bind(TaskListResponse.TaskInfo task, OnTopChangeListener listener, boolean hasPin,
        boolean hasNextPage) {
      // underHeader hides the header and shows the divider; otherwise the reverse. The two
      // position rules below run later and may hide both.
      if (task.underHeader) {
        SafeCollections.setVisibility(headerView, View.GONE);
        SafeCollections.setVisibility(dividerView, View.VISIBLE);
      } else {
        SafeCollections.setVisibility(headerView, View.VISIBLE);
        SafeCollections.setVisibility(dividerView, View.GONE);
      }
      //首项且非分组首条时隐藏标题和分割线
      if (getAdapterPosition() == 0 && !task.isTimeGroupDescFirst) {
        SafeCollections.setVisibility(headerView, View.GONE);
        SafeCollections.setVisibility(dividerView, View.GONE);
      }

      //hasNextPage 时第二个隐藏标题和分割线
      if (hasNextPage && getAdapterPosition() == 1) {
        SafeCollections.setVisibility(headerView, View.GONE);
        SafeCollections.setVisibility(dividerView, View.GONE);
      }

      //有序列表标识一次，其他情况不显示
      if (task.isTimeGroupDescFirst && viewModel.listMode == R.id.rb_dispatch_send_time) {
        // The group label appears only on the first task of a time group, and only while the list
        // is in the send-time sort mode.
        groupText.setVisibility(View.VISIBLE);
        SafeCollections.setText(groupText, task.groupKeyDesc);
      } else {
        groupText.setVisibility(View.GONE);
      }

      //点击行跳转详情
      contentLayout.setOnClickListener(v -> onDetailClick(task, v));

      // Stored before the bind helpers run, so a status change that arrives after this point
      // already refreshes the new task and not the one previously shown in this recycled card.
      currentTask = task;
      SafeCollections.setText(statusText, task.taskStatusDesc);
      SafeCollections.setText(addressText, task.senderAddrDetail);

      // bindLayout also decides whether the countdown is visible, and that visibility is used in
      // its own width estimate.
      bindLayout(task);

      SafeCollections.setText(nameText, task.senderName);
      SafeCollections.setText(distanceText, task.distanceDesc);

      //callStatus 1：显示已呼叫 ，2：显示未呼叫，其他不显示
      if (task.callStatus == 1) {
        SafeCollections.setVisibility(callStatusIcon, View.VISIBLE);
        callStatusIcon.setImageResource(R.drawable.ic_status_sended);
      } else if (task.callStatus == 2) {
        SafeCollections.setVisibility(callStatusIcon, View.VISIBLE);
        callStatusIcon.setImageResource(R.drawable.ic_status_unsend);
      } else {
        SafeCollections.setVisibility(callStatusIcon, View.GONE);
      }

      // A terminated task shows the waybill number with a vehicle icon in place of the appointment
      // time and clock icon.
      if (task.taskStatus == TaskStatus.TERMINED.code) {
        timeIcon.setImageResource(R.drawable.vehicle);
        SafeCollections.setText(timeText, task.expressWaybill);
      } else {
        timeIcon.setImageResource(R.drawable.send_time_icon_new);
        SafeCollections.setText(timeText, task.appointTimeDesc);
      }

      // Only the click listener is set here; the popup is built fresh on each tap from the task
      // and hasPin captured now.
      showMoreButton(contentLayout.getContext(), task, listener, hasPin);

      bindCallButton(task);

      // Runs here for the first draw and again from refresh on each status change, because its
      // text depends on the current time.
      bindOvertime(task);

      //bind pick code
      if (TextUtils.isEmpty(task.pickCode)) {
        pickCodeText.setVisibility(View.GONE);
      } else {
        // The same parenthesised string is measured in bindLayout, so both places must use the
        // same format.
        SafeCollections.setText(pickCodeText, "(" + task.pickCode + ")");
        pickCodeText.setVisibility(View.VISIBLE);
      }

      //bind remark
      remarkText.setOnClickListener(v -> onRemarkClick(task, v));
      // 备注文案排版 “订单：xxxxx；用户：xxxxx”
      bindRemarks(task);

      //置顶标识图片显隐
      SafeCollections.setVisibility(topIcon, task.isTop ? View.VISIBLE : View.GONE);

      //寄件人标签和照片
      bindProfile(task);
    }

    private void onDetailClick(@NonNull TaskListResponse.TaskInfo task, View v) {
      // The view model is filled with the tapped task's data before the route opens; the detail
      // URL comes from the task itself.
      viewModel.setAutoRefresh(task.underHeader);
      viewModel.setTaskId(task.taskId);
      viewModel.setCurrentTask(task);
      viewModel.setGroupKeyDesc(task.groupKeyDesc);
      UrlRouter.getInstance().open(contentLayout.getContext(), task.detailUrl);
    }

    private void onRemarkClick(@NonNull TaskListResponse.TaskInfo task, View v) {
      showRemarkDialog(task);
    }

    /**
     * Builds the sender profile line: tag texts joined by " | ", then an optional photo link. For
     * tags "A" and "BC" with a photo the text is "A | BC 查看照片"; index 2 holds the bar, which is
     * drawn grey at 15dp.
     */
    private void bindProfile(@NonNull TaskListResponse.TaskInfo task) {
      if (task.senderProfile == null) {
        profileLayout.setVisibility(View.GONE);
        return;
      }
      boolean hasTags = task.senderProfile.senderTagList != null && SafeCollections.size(task.senderProfile.senderTagList) != 0;
      // Hidden when the profile has neither a photo nor any tag, so an empty line is never shown.
      if (!task.senderProfile.hasPhoto && !hasTags) {
        profileLayout.setVisibility(View.GONE);
        return;
      }
      profileLayout.setVisibility(View.VISIBLE);
      List<Integer> list = new ArrayList<>();
      StringBuilder stringBuilder = new StringBuilder();
      if (task.senderProfile.senderTagList != null) {
        for (int i = 0; i < SafeCollections.size(task.senderProfile.senderTagList); i++) {
          TaskListResponse.SenderTag tag = SafeCollections.get(task.senderProfile.senderTagList, i);
          if (tag != null) {
            stringBuilder.append(tag.text);
            if (i != (SafeCollections.size(task.senderProfile.senderTagList) - 1)) {
              // Records the bar's index before " | " is appended: length plus one skips the
              // leading space. No separator follows the last index.
              list.add(stringBuilder.length()+1);
              stringBuilder.append(" | ");
            }
          }
        }
      }
      if (task.senderProfile.hasPhoto) {
        // The leading space keeps the link apart from the tags; the link span later covers only
        // the final four characters, leaving the space out.
        stringBuilder.append(" 查看照片");
      }
      SpannableStringBuilder ssb = new SpannableStringBuilder(stringBuilder.toString());
      try {
        // Span errors are caught and logged so a bad index cannot stop the profile text from being
        // set.
        for (int i = 0; i < list.size(); i++) {
          int start = list.get(i);
          ForegroundColorSpan what = new ForegroundColorSpan(Color.parseColor("#D2D2D2"));
          ssb.setSpan(what, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          ssb.setSpan(new AbsoluteSizeSpan(15, true), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      } catch (Exception e) {
        PLog.i("TaskCardViewBinder", Log.getStackTraceString(e));
      }
      if (task.senderProfile.hasPhoto) {
        // The link span runs from length minus four to length, which covers exactly "查看照片".
        ssb.setSpan(new AgreementSpanUtils.LinkSpan(itemView.getContext(), "#0076FF", new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The photo request needs a BaseActivity for its callback, so taps from any other
            // context do nothing.
            if (!(itemView.getContext() instanceof BaseActivity)) {
              return;
            }
            Map<String, String> params = new HashMap<>();
            SafeCollections.put(params, "task_id", "" + task.taskId);
            HttpUtils.postWithBody("/api/logistics_roubaix/task/sender/photo", "", params, new ActivityCallback<SenderPhotoResponse>((BaseActivity) itemView.getContext()) {
              @Override
              public void showRawError(int code, String msg) {
                super.showRawError(code, msg);
              }

              @Override
              public void onSuccess(SenderPhotoResponse result) {
                super.onSuccess(result);
                // The image browser opens only if at least one photo URL came back; an empty or
                // missing list is logged and ignored.
                if (result.data == null || result.data.senderPhotoList == null || SafeCollections.size(result.data.senderPhotoList) == 0) {
                  PLog.e("TaskCardViewBinder", "data error");
                  return;
                }
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("image_urls", (ArrayList<String>) result.data.senderPhotoList);
                Router.build("image_browser")
                    .with(bundle)
                    .go(itemView.getContext());
              }

            });
          }
        }), SafeCollections.length(stringBuilder.toString())-4, SafeCollections.length(stringBuilder.toString()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      // Without LinkMovementMethod the TextView would not route taps to the link span.
      profileText.setMovementMethod(LinkMovementMethod.getInstance());
      SafeCollections.setText(profileText, ssb);
    }

    private void bindCountdown(@NonNull TaskListResponse.TaskInfo task) {
      // Times are compared in seconds. Example: applied at 1000 with a gap of 900 and now at 1300
      // gives 600 seconds left, shown as "00:10:00后改派申请失效".
      long nowTime = TimeStamp.getRealLocalTimeV2() / 1000;
      long expireTime = task.transferApplyTime + task.transferOvertimeGap;
      long diff = expireTime - nowTime;
      // Hidden once the deadline has passed or when it equals now.
      if (diff <= 0) {
        countdownText.setVisibility(View.GONE);
        return;
      }
      SafeCollections.setText(countdownText, formatCountdown(diff));
      countdownText.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the tag row, notice and post type, then estimates whether all of them fit on the title
     * line and moves the info and notice views with their margins.
     */
    private void bindLayout(@NonNull TaskListResponse.TaskInfo task) {
      bindCountdown(task);
      List<String> tags = task.tagList;
      if (tags != null && SafeCollections.size(tags) != 0) {
        tagList.setVisibility(View.VISIBLE);
        tagAdapter.setTags(tags);
      } else {
        tagList.setVisibility(View.GONE);
      }
      if (TextUtils.isEmpty(task.taskStatusNoticeDesc)) {
        noticeText.setVisibility(View.GONE);
      } else {
        SafeCollections.setText(noticeText, task.taskStatusNoticeDesc);
        noticeText.setVisibility(View.VISIBLE);
      }
      if (!TextUtils.isEmpty(task.postTypeDesc)) {
        SafeCollections.setText(postTypeText, task.postTypeDesc);
        postTypeText.setVisibility(View.VISIBLE);
      } else {
        postTypeText.setVisibility(View.GONE);
      }
      // One Paint is reused for every measurement; its text size is set before each group to match
      // the size that group is drawn at.
      Paint paint = new Paint();
      int width = ScreenUtil.getDisplayWidth();
      // 状态文案和取件码所占宽度
      int titleWidth = 0;
      // titleWidth is the 16dp left inset plus the status text and pick code measured at 18dp,
      // with 4dp after the pick code.
      titleWidth += ScreenUtil.dip2px(16);
      if (!TextUtils.isEmpty(task.taskStatusDesc)) {
        paint.setTextSize(ScreenUtil.dip2px(18));
        titleWidth += (int) SafeFormatUtils.safeMeasureText(paint, task.taskStatusDesc);
      }

      if (!TextUtils.isEmpty(task.pickCode)) {
        paint.setTextSize(ScreenUtil.dip2px(18));
        titleWidth += (int) SafeFormatUtils.safeMeasureText(paint, ("(" + task.pickCode + ")"));
        titleWidth += ScreenUtil.dip2px(4);
      }

      // textWidth starts from the title width and adds every small 12dp item, each followed by 8dp
      // of spacing.
      int textWidth = titleWidth;

      if (task.tagList != null && SafeCollections.size(task.tagList) > 0) {
        for (int i = 0; i < SafeCollections.size(task.tagList); i++) {
          paint.setTextSize(ScreenUtil.dip2px(12));
          textWidth += (int) SafeFormatUtils.safeMeasureText(paint, SafeCollections.get(task.tagList, i));
          textWidth += ScreenUtil.dip2px(8);
        }
      }

      if (countdownText.getVisibility() == View.VISIBLE) {
        paint.setTextSize(ScreenUtil.dip2px(12));
        // A fixed sample of the countdown text is measured, so the estimate does not change as the
        // countdown ticks.
        textWidth += (int) SafeFormatUtils.safeMeasureText(paint, "00:10:00后改派申请失效");
        textWidth += ScreenUtil.dip2px(8);
      }

      if (!TextUtils.isEmpty(task.taskStatusNoticeDesc)) {
        paint.setTextSize(ScreenUtil.dip2px(12));
        textWidth += (int) SafeFormatUtils.safeMeasureText(paint, task.taskStatusNoticeDesc);
        textWidth += ScreenUtil.dip2px(8);
      }

      if (!TextUtils.isEmpty(task.postTypeDesc)) {
        paint.setTextSize(ScreenUtil.dip2px(12));
        textWidth += (int) SafeFormatUtils.safeMeasureText(paint, task.postTypeDesc);
        textWidth += ScreenUtil.dip2px(8);
      }

      ConstraintLayout.LayoutParams infoParams = (ConstraintLayout.LayoutParams) infoLayout.getLayoutParams();
      ConstraintLayout.LayoutParams noticeParams = (ConstraintLayout.LayoutParams) noticeIcon.getLayoutParams();
      // Example: on a 1080px display, if textWidth plus the 112dp reserve is at most 1080px, the
      // info row sits to the right of the title 19dp from the top; otherwise it moves below to
      // 44dp and the notice icon moves from 51dp down to 72dp.
      if (width >= (textWidth + ScreenUtil.dip2px(112)))  {
        infoParams.setMargins(titleWidth + ScreenUtil.dip2px(4), ScreenUtil.dip2px(19), infoParams.rightMargin, infoParams.bottomMargin);
        noticeParams.setMargins(ScreenUtil.dip2px(16), ScreenUtil.dip2px(51), noticeParams.rightMargin, noticeParams.bottomMargin);
      } else {
        infoParams.setMargins(ScreenUtil.dip2px(16), ScreenUtil.dip2px(44), infoParams.rightMargin, infoParams.bottomMargin);
        noticeParams.setMargins(ScreenUtil.dip2px(16), ScreenUtil.dip2px(72), noticeParams.rightMargin, noticeParams.bottomMargin);
      }
    }

    private void showMoreButton(Context context, TaskListResponse.TaskInfo task,
        OnTopChangeListener listener, boolean hasPin) {
      // The popup receives the context and pin flag captured at bind time.
      moreButton.setOnClickListener(v -> showMorePopup(task, context, hasPin, listener, v));
    }

    /**
     * Builds a new focusable popup for this task on each tap. Entries are shown or hidden by task
     * state, and each entry's handler dismisses the popup after acting.
     */
    private void showMorePopup(@NonNull TaskListResponse.TaskInfo task,
                               @NonNull Context context,
                               boolean enable,
                               @NonNull OnTopChangeListener listener,
                               @NonNull View v) {
      PLog.i("TaskCardViewBinder", "popupWin show, processMoreBtn, taskId: " + task.taskId);
      View popupView = LayoutInflater.from(context).inflate(R.layout.popup_window_more_click, null);
      PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT, true);

      //短信投递进入点
      TextView tvSms = popupView.findViewById(R.id.tv_sms_entrance);
      // SMS delivery is offered only for tasks that are neither cancelled nor terminated and only
      // when the task flag allows it.
      if (task.taskStatus != TaskStatus.CANCELED.code
          && task.taskStatus != TaskStatus.TERMINED.code
          && task.show_sms_entrance) {
        tvSms.setVisibility(View.VISIBLE);
        tvSms.setOnClickListener(view -> onSmsPopupClick(task, popupWindow, view));
      } else {
        tvSms.setVisibility(View.GONE);
      }

      //备注
      TextView remarkTv = popupView.findViewById(2131231406);
      // The remark entry is always visible and always clickable.
      remarkTv.setOnClickListener(view -> onRemarkPopupClick(task, popupWindow, view));

      //pin to the top
      TextView topTv = popupView.findViewById(R.id.tv_pin_top);
      // The pin entry shows only when the binder passed hasPin, and its text reflects the current
      // isTop value.
      if (enable) {
        SafeCollections.setText(topTv, task.isTop ? "取消置顶" : "置顶");//按任务当前的置顶状态设备文案
        topTv.setVisibility(View.VISIBLE);
      } else {
        topTv.setVisibility(View.GONE);
      }
      // The listener is attached even when the entry is hidden; a hidden view receives no taps.
      topTv.setOnClickListener(view -> onPinClick(task, listener, popupWindow, view));

      //change community
      TextView changeCommunityTv = popupView.findViewById(R.id.tv_change_community);
      if (task.isShowTransCommunity) {
        changeCommunityTv.setVisibility(View.VISIBLE);
        changeCommunityTv.setOnClickListener(view -> onChangeCommunityClick(task, popupWindow, view));
      } else {
        changeCommunityTv.setVisibility(View.GONE);
      }

      //计算弹窗位置
      popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      int location[] = new int[2];
      moreButton.getLocationOnScreen(location);
      // The y value of the button on screen plus the button height plus the popup height is
      // compared with the full screen height minus 62dp plus the navigation bar height; if it
      // overflows, the popup opens above the button.
      if ((SafeCollections.getInt(location, 1) + moreButton.getHeight() + popupView.getMeasuredHeight()) > (ScreenUtil.getFullScreenHeight((Activity) context) - ScreenUtil.dip2px(62) + ScreenUtil.getNavBarHeight(context))) {
        // A y offset of minus the button height minus the popup height puts the popup's bottom at
        // the button's top; both branches shift it 76dp to the left.
        SensitiveApiGuard.showAsDropDownSafe(popupWindow, moreButton, -ScreenUtil.dip2px(76), -moreButton.getHeight() - popupView.getMeasuredHeight());
      } else {
        SensitiveApiGuard.showAsDropDownSafe(popupWindow, moreButton, -ScreenUtil.dip2px(76), 0);
      }
    }

    private void onSmsPopupClick(@NonNull TaskListResponse.TaskInfo task,
                                 @NonNull PopupWindow popupWindow,
                                 @NonNull View popupView) {
      UrlRouter.getInstance().open(contentLayout.getContext(), task.smsSendUrl);
      popupWindow.dismiss();
    }

    private void onRemarkPopupClick(@NonNull TaskListResponse.TaskInfo task,
                               @NonNull PopupWindow popupWindow,
                               @NonNull View popupView) {
      showRemarkDialog(task);
      popupWindow.dismiss();
    }

    private void onPinClick(@NonNull TaskListResponse.TaskInfo task,
                            @NonNull OnTopChangeListener listener,
                            @NonNull PopupWindow popupWindow,
                            @NonNull View popupView) {
      // The current isTop is passed in, so the request asks for the opposite state.
      requestPin(task.isTop, listener, task.taskId);
      popupWindow.dismiss();
    }

    private void onChangeCommunityClick(@NonNull TaskListResponse.TaskInfo task,
                                        @NonNull PopupWindow popupWindow,
                                        @NonNull View popupView) {
      changeCommunity(task);
      popupWindow.dismiss();
    }

    private void showRemarkDialog(@NonNull TaskListResponse.TaskInfo task) {
      // Remark tags are loaded first; the dialog opens only once tag data arrives and only if it
      // is not null.
      CardActionDispatcher.getInstance().loadTags(new Consumer2<RemarkTagsResponse.RemarkTagData>() {
        @Override
        public void accept(RemarkTagsResponse.RemarkTagData data) {
          try {
            if (data != null) {
              RemarkDialog dialog = new RemarkDialog();
              dialog.setTaskData(task, data, new RemarkDialog.RemarkCallback() {
                @Override
                public void onSaved() {
                  // After a save the remark line is rebuilt from the same task object.
                  bindRemarks(task);
                }
              });

              // The cast assumes the card sits in a FragmentActivity; any exception here is caught
              // and logged below.
              dialog.show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), "");
            }
          } catch (Exception e) {
            PLog.e("TaskCardViewBinder", Log.getStackTraceString(e));
          }
        }
      }, (BaseActivity) itemView.getContext());
    }

    /**
     * 备注文案排版 “订单：xxxxx；用户：xxxxx”
     */
    private void bindRemarks(@NonNull TaskListResponse.TaskInfo taskInfo) {
      // Either a single remark or a non-empty list counts as existing; the same holds for user
      // remarks.
      boolean existOrder = !TextUtils.isEmpty(taskInfo.remark) ||
          (taskInfo.orderRemarks != null && SafeCollections.size(taskInfo.orderRemarks) > 0);

      boolean existUser = !TextUtils.isEmpty(taskInfo.userRemark) ||
          (taskInfo.userRemarks != null && SafeCollections.size(taskInfo.userRemarks) > 0);

      if (existOrder || existUser) {
        remarkText.setVisibility(View.VISIBLE);
      } else {
        remarkText.setVisibility(View.GONE);
      }

      // Example: orderRemarks ["x","y"], remark "A", userRemarks ["z"] gives "备注：【订单】x，y，A；【用户】z".
      // If both parts are empty the view is hidden, but its text is still set.
      StringBuilder remarks = new StringBuilder("备注：");

      if (existOrder) {
        boolean hasMore = taskInfo.orderRemarks != null && SafeCollections.size(taskInfo.orderRemarks) > 0;

        remarks.append("【订单】");

        if (hasMore) {
          for (int i = 0; i < SafeCollections.size(taskInfo.orderRemarks); i++) {
            remarks.append(SafeCollections.get(taskInfo.orderRemarks, i));
            if (i != SafeCollections.size(taskInfo.orderRemarks) - 1) {
              remarks.append("，");
            }
          }
        }

        if (!TextUtils.isEmpty(taskInfo.remark)) {
          if (hasMore) {
            remarks.append("，");
          }

          remarks.append(taskInfo.remark);
        }
      }

      if (existUser) {
        if (existOrder) {
          // The full-width semicolon separates the order part from the user part only when both
          // exist.
          remarks.append("；");
        }

        boolean hasMore = taskInfo.userRemarks != null && SafeCollections.size(taskInfo.userRemarks) > 0;

        remarks.append("【用户】");
        if (hasMore) {
          for (int i = 0; i < SafeCollections.size(taskInfo.userRemarks); i++) {
            remarks.append(SafeCollections.get(taskInfo.userRemarks, i));
            if (i != SafeCollections.size(taskInfo.userRemarks) - 1) {
              remarks.append("，");
            }
          }
        }

        if (!TextUtils.isEmpty(taskInfo.userRemark)) {
          if (hasMore) {
            remarks.append("，");
          }

          remarks.append(taskInfo.userRemark);
        }
      }

      SafeCollections.setText(remarkText, remarks.toString());
    }

    /**
     * Asks the server to flip the pin state. Only after a successful response does it update the
     * task's isTop and tell the listener, so the UI never shows a state the server rejected.
     */
    private void requestPin(boolean currentPin, @NonNull OnTopChangeListener listener, long taskId) {
      Map<String, String> params = new HashMap<>();
      // The body holds the target state, the negation of the current pin flag.
      SafeCollections.put(params, "is_top", String.valueOf(!currentPin));
      // Captured now so that the callback updates the task that was tapped, even if the holder is
      // rebound to another task before the response arrives.
      final TaskListResponse.TaskInfo pinnedTask = currentTask;
      SafeCollections.put(params, "task_id", String.valueOf(taskId));
      HttpUtils.postWithBody("/api/logistics_roubaix/task/top", null, params,
          new ParsedCallback<BaseHttpEntity>() {
            @Override
            public void onResult(int code, @Nullable BaseHttpEntity result) {
              if (result != null) {
                if (result.success) {
                  PLog.i("TaskCardViewBinder", "onPinToTopClick onResponse success, taskId: " + taskId);
                  // currentPin is the state before the request, so true means the task was just
                  // unpinned.
                  if (currentPin) {
                    pinnedTask.isTop = false;
                    Safe.ifPresent(listener, l -> notifyUnpinned(taskId, l));
                  } else {
                    pinnedTask.isTop = true;
                    Safe.ifPresent(listener, l -> notifyPinned(taskId, l));
                  }
                } else {
                  PLog.e("TaskCardViewBinder",
                      "onPinToTopClick onResponse, fail: " + taskId + ", code: " + result.errorCode + ", errorMsg: "
                          + result.errorMsg);
                }
              } else {
                PLog.e("TaskCardViewBinder", "onPinToTopClick onResponse null, taskId: " + taskId);
              }
            }

            private void notifyUnpinned(long taskId, OnTopChangeListener l) {
              l.onUnpinned(taskId);
            }

            private void notifyPinned(long taskId, OnTopChangeListener l) {
              l.onPinned(taskId);
            }

            @Override
            public void onRawResult(int code, String data) {
              // Raw failures are only logged; the task and the listener stay unchanged.
              PLog.e("TaskCardViewBinder", "onPinToTopClick onFailure, taskId: " + taskId + ", code: " + code + ", errorMsg: " + data);
            }
          });
    }

    private void changeCommunity(TaskListResponse.TaskInfo taskInfo) {
      // Navigation needs a group name; without one the tap is only logged.
      if (!TextUtils.isEmpty(taskInfo.groupName)) {
        PLog.i("TaskCardViewBinder", "processChangeCommunity groupName: " + taskInfo.groupName + ", taskId: " + taskInfo.taskId);
        Bundle bundle = new Bundle();
        bundle.putString("group_name", taskInfo.groupName);
        // The "group_total" key carries AssignmentFragment.sortType as its value.
        bundle.putInt("group_total", AssignmentFragment.sortType);
        bundle.putParcelable("task_info", taskInfo);
        Router.build("trans_community_page")
            .with(bundle)
            .go(itemView.getContext());
      } else {
        PLog.e("TaskCardViewBinder", "processChangeCommunity found empty groupName");
      }
    }

    private void bindCallButton(@NonNull TaskListResponse.TaskInfo task) {
      // Cancelled and terminated tasks have no call button; other tasks get a click listener bound
      // to this task on each bind.
      if (task.taskStatus == TaskStatus.CANCELED.code
          || task.taskStatus == TaskStatus.TERMINED.code) {
        SafeCollections.setVisibility(callButton, ImageView.GONE);
      } else {
        callButton.setOnClickListener(v -> onCallClick(task, v));
        SafeCollections.setVisibility(callButton, ImageView.VISIBLE);
      }
    }

    private void onCallClick(@NonNull TaskListResponse.TaskInfo task, View v) {
      // When the debounce check reports a tap within the 1000 ms window, the tap is only logged
      // and no request is sent.
      if (!Debounce.isWithinInterval(1000L)) {
        if (task.isWaitWeightReview) {
          // Tasks awaiting a weight review first show a warning; only the right-hand "继续联系" button
          // continues to the phone request.
          DialogUtil.showAlertDialogDefault((FragmentActivity) itemView.getContext(), 0, "风险核重订单提示", "当前订单核重有风险，正在网点复核中，网点复核完成前请勿提前联系寄件人支付运费，避免寄件人投诉！", "我知道了", "继续联系", new CommonAlertDialog.ButtonListener() {
            @Override
            public void onRightClick(View view) {
              requestSenderPhone(task);
            }
          });
        } else {
          requestSenderPhone(task);
        }
      } else {
        PLog.e("TakeCardViewBinder", "click fast");
      }
    }

    private void requestSenderPhone(@NonNull TaskListResponse.TaskInfo task) {
      Map<String, String> params = new HashMap<>();
      SafeCollections.put(params, "task_id", String.valueOf(task.taskId));
      // A pre-check runs before any number is requested; its data decides whether a warning or a
      // contact-way chooser comes first.
      HttpUtils.postWithBody("/api/logistics_roubaix/task/sender/phone/pre/check", "", params, new ParsedCallback<ContractCheckResponse>() {
        @Override
        public void onResult(int code, @Nullable ContractCheckResponse result) {
          if (result != null) {
            // An unsuccessful result shows its error message, yet the flow still continues if data
            // is present.
            if (!result.success) {
              ToastUtil.showTextInContext(itemView.getContext(), result.errorMsg);
            }
            if (result.data == null) {
              return;
            }
            // When a warning is present, the contact request waits for the user's confirmation in
            // that dialog.
            if (result.data.friendlyWarnAlert != null) {
              showContactWarning(result.data.friendlyWarnAlert, new ContactFriendlyWarnAlert.ConfirmListener() {
                @Override
                public void onConfirm() {
                  requestContact(task, result.data);
                }
              });
            } else {
              requestContact(task, result.data);
            }
          }
        }

        @Override
        public void onRawResult(int code, String msg) {
          ToastUtil.showTextInContext(itemView.getContext(), msg);
        }
      });
    }

    private void showContactWarning(@NonNull ContractCheckResponse.FriendlyWarn warnAlert, ContactFriendlyWarnAlert.ConfirmListener listener) {
      // With fewer than two buttons in the warning, nothing is shown and the confirm listener
      // never runs, so the call flow ends here.
      if (warnAlert.friendlyWarnButtonList == null || SafeCollections.size(warnAlert.friendlyWarnButtonList) < 2) {
        return;
      }
      ContactFriendlyWarnAlert dialog = new ContactFriendlyWarnAlert();
      dialog.setWarnInfo(warnAlert);
      dialog.setListener(listener);
      FragmentActivity activity = (FragmentActivity) itemView.getContext();
      // Dialogs are shown only while the activity is alive, so a late network callback does not
      // show one on a finishing or destroyed activity.
      if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
        dialog.show(activity.getSupportFragmentManager(), "");
      }
    }

    private void showContactChooser(@NonNull TaskListResponse.TaskInfo task,
                                    @NonNull ContractCheckResponse.ContractCheckData data) {
      ContactWayChooseDialog dialog = new ContactWayChooseDialog();
      dialog.setChooseInfo(data);
      dialog.setListener(new ContactWayChooseDialog.WayClickListener() {
        @Override
        public void onWayClick(ContractCheckResponse.ContractType type) {
          // The chosen way's contractType is sent with the phone request, and the chooser is
          // dismissed with state loss allowed.
          requestContactPhone(task, type.contractType);
          dialog.dismissAllowingStateLoss();
        }
      });
      FragmentActivity activity = (FragmentActivity) itemView.getContext();
      if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
        dialog.show(activity.getSupportFragmentManager(), "");
      }
    }

    private void requestContact(@NonNull TaskListResponse.TaskInfo task,
                                @NonNull ContractCheckResponse.ContractCheckData data) {
      // A contact-way note means the user must choose a way first; without one the number is
      // requested with no contact type.
      if (!TextUtils.isEmpty(data.phoneContractNote)) {
        showContactChooser(task, data);
      } else {
        requestContactPhone(task, "");
      }
    }

    private void requestContactPhone(@NonNull TaskListResponse.TaskInfo task, String contactType) {
      Map<String, String> params = new HashMap<>(1);
      SafeCollections.put(params, "task_id", String.valueOf(task.taskId));
      // An empty contact type leaves the key out of the request body entirely.
      if (!TextUtils.isEmpty(contactType)) {
        SafeCollections.put(params, "contact_type", contactType);
      }
      PLog.i("TaskCardViewBinder", "requestContactPhone params: " + params);
      HttpUtils.postWithBody("/api/logistics_roubaix/task/sender/phone", null, params,
          new ActivityCallback<SenderPhoneResponse>((Activity) itemView.getContext()) {
            @Override
            public void onSuccess(SenderPhoneResponse result) {
              super.onSuccess(result);
              // Dials the returned number when data is present; the server can also ask for the
              // call-quality prompt below.
              Safe.ifPresent(result.data, numberInfo -> showVirtualNumber(numberInfo));
              // When showCallConfirmTab is set, a prompt asks whether calls are failing; this
              // happens after dialing has started.
              if (result.data != null && result.data.showCallConfirmTab) {
                showCallErrorDialog(itemView, task);
              }
            }

            private void showVirtualNumber(SenderPhoneResponse.VirtualNumberInfo virtualNumberInfo) {
              PhoneUtil.dialPhone(itemView.getContext(), virtualNumberInfo.virtualNumber);
            }
          });
    }

    private static void showCallErrorDialog(@NonNull View v, @NonNull TaskListResponse.TaskInfo task) {
      FragmentActivity activity = (FragmentActivity) v.getContext();
      if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
        // Only the left "异常" button is handled: it shows a thank-you toast and posts a call_error
        // event with the task id; "无异常" just closes the dialog.
        DialogUtil.showAlertDialogDefault((FragmentActivity) v.getContext(), 0, "检测到您进行了多次拨打，通话服务是否异常？", "", "异常", "无异常", new CommonAlertDialog.ButtonListener() {
          @Override
          public void onLeftClick(View view) {
            ToastUtil.showActivityToast((Activity) v.getContext(), "已收到您的反馈，通话服务正在优化中");
            Map<String, String> params = new HashMap<>(1);
            SafeCollections.put(params, "event", "call_error");
            SafeCollections.put(params, "task_id", "" + task.taskId);
            HttpUtils.postWithBody("/api/logistics_roubaix/track/event", null, params, new EntityCallback<>());
          }
        });
      }
    }

    //时效池预计超时、已超时文案
    private void bindOvertime(@NonNull TaskListResponse.TaskInfo task) {
      // A notice time below one second turns the overtime text off for the task.
      if (task.overtimeNoticeTime < 1) {
        overtimeText.setVisibility(View.GONE);
      } else {
        // Cancelled and terminated tasks show their finish time in grey instead of any countdown.
        if (task.taskStatus == TaskStatus.CANCELED.code
            || task.taskStatus == TaskStatus.TERMINED.code) {
          SafeCollections.setText(overtimeText, task.taskFinishTimeDesc);
          overtimeText.setTextColor(itemView.getContext().getResources().getColor(R.color.color_ABA5A6));
          overtimeText.setVisibility(View.VISIBLE);
        } else {
          long realTime = TimeStamp.getRealLocalTimeV2()/1000;
          // Past the deadline the text turns red and shows the time elapsed since it.
          if (realTime > task.overtimeTimeliness) {
            overtimeText.setTextColor(itemView.getContext().getResources().getColor(R.color.color_E53B43));
            SafeCollections.setText(overtimeText, formatRemaining(realTime - task.overtimeTimeliness, true));
            overtimeText.setVisibility(View.VISIBLE);
          } else if (realTime <= task.overtimeTimeliness && (task.overtimeTimeliness - realTime) < task.overtimeNoticeTime) {
            overtimeText.setTextColor(itemView.getContext().getResources().getColor(R.color.color_fd7d02));
            SafeCollections.setText(overtimeText, formatRemaining(task.overtimeTimeliness - realTime, false));
            overtimeText.setVisibility(View.VISIBLE);
          } else {
            overtimeText.setVisibility(View.GONE);
          }
        }
      }
    }

    private String formatRemaining(long seconds, boolean overtime) {
      // Overtime is capped at seven days, 604800 seconds, so a very late task shows at most
      // "已超时168:00:00".
      if (seconds > 3600 * 24 * 7 && overtime) {
        seconds = 3600 * 24 * 7;
      }

      // Hours are not wrapped at 24: 3725 seconds gives 01:02:05 and 90000 seconds gives 25:00:00.
      long second = seconds % 60;
      long min = seconds / 60 % 60;
      long hour = seconds / 3600;

      if (!overtime) {
        return SafeFormatUtils.safeFormat("%02d:%02d:%02d后超时", hour, min, second);
      } else {
        return SafeFormatUtils.safeFormat("已超时%02d:%02d:%02d", hour, min, second);
      }
    }

    /**
     * Splits seconds the same way as formatRemaining but with no cap; it is static because it
     * reads no holder state.
     */
    private static String formatCountdown(long seconds) {
      long second = seconds % 60;
      long min = seconds / 60 % 60;
      long hour = seconds / 3600;
      return SafeFormatUtils.safeFormat("%02d:%02d:%02d后改派申请失效", hour, min, second);
    }

  }

  /**
   * Receives a task id after the server confirms a pin change; requestPin calls onPinned or
   * onUnpinned depending on which way the state flipped.
   */
  public interface OnTopChangeListener {

    void onPinned(long taskId);

    void onUnpinned(long taskId);
  }

}
