package com.valdanor.deliver.message;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.message.entity.BaseMsgEntity;
import com.valdanor.deliver.message.entity.MessageResponse;
import com.valdanor.deliver.message.entity.MessageResponse.Data;
import com.valdanor.deliver.message.entity.UnreadCountResponse;
import com.valdanor.deliver.message.viewbinder.MessageCardBinder;
import com.valdanor.deliver.message.viewbinder.TabItemView;
import com.valdanor.deliver.message.viewmodel.MessageViewModel;
import com.valdanor.foundation.apm.page_time.PageTimeRecorderManager;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.utils.JumpOutUtils;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Message list screen with two tabs, package and work. viewModel.emptyImageRes holds the view id
 * of the selected tab, and viewModel.pageNum holds the next 1-based page to request.
 */
public class MessageFragment extends BaseFragment
        implements LoadMoreAdapter.OnLoadMoreListener {

    private static final String TAG = "MessageFragment";

    private RecyclerView recyclerView;
    private TabItemView packageTab;
    private TabItemView workTab;
    private LinearLayout emptyView;
    private TextView emptyText;
    private TextView readAllText;
    private ImageView readAllIcon;
    private SwipeRefreshLayout refreshLayout;

    private MessageViewModel viewModel;

    private LoadMoreAdapter adapter;
    private View guideView;
    private ImageView guideImage;
    private ImageView guideCloseButton;
    private TextView guideText;
    private TextView guideActionText;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.message_recyclerView);
        packageTab = (TabItemView) view.findViewById(R.id.message_package_tab);
        workTab = (TabItemView) view.findViewById(R.id.message_work_tab);
        emptyView = (LinearLayout) view.findViewById(R.id.common_notfound_linearLayout);
        emptyText = (TextView) view.findViewById(R.id.btn_back);
        readAllText = (TextView) view.findViewById(R.id.message_read_all_text);
        readAllIcon = (ImageView) view.findViewById(R.id.message_read_all_icon);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.message_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this::refreshMessages);
        readAllText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View clickView) {
                        onReadAllTextClick(clickView);
                    }
                });
        readAllIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View clickView) {
                        onReadAllIconClick(clickView);
                    }
                });
        workTab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View clickView) {
                        onWorkTabClick(clickView);
                    }
                });
        packageTab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View clickView) {
                        onPackageTabClick(clickView);
                    }
                });
        registerMessageTypes(Arrays.asList("message_new_msg_push"));

        guideView = view.findViewById(R.id.message_guide_layout);
        guideImage = (ImageView) view.findViewById(R.id.message_guide_image);
        guideCloseButton = (ImageView) view.findViewById(R.id.message_guide_close_button);
        guideText = (TextView) view.findViewById(R.id.message_guide_text);
        guideActionText = (TextView) view.findViewById(R.id.message_guide_action);
    }

    /**
     * Pull-to-refresh reloads page 1 of the current tab. The spinner is stopped on a fixed timer,
     * not when the request ends.
     */
    private void refreshMessages() {
        loadMessages(true, viewModel.emptyImageRes);
        // After 500 ms the spinner stops, whether or not the response has arrived.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "initView", () -> stopRefreshing(), 500);
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    private void onReadAllTextClick(View view) {
        markAllRead();
    }

    private void onReadAllIconClick(View view) {
        markAllRead();
    }

    private void onWorkTabClick(View view) {
        setSelectedTab(R.id.message_work_tab);
    }

    private void onPackageTabClick(View view) {
        setSelectedTab(R.id.message_package_tab);
    }

    /**
     * Returns early if the tab is already selected, so tapping the active tab does not reload it.
     * Otherwise it stores the id, reloads page 1 and swaps the two tab highlights.
     */
    private void setSelectedTab(int tabId) {
        if (tabId == viewModel.emptyImageRes) {
            return;
        }
        // Set before loadMessages, because request callbacks and later reloads read the current
        // tab from here.
        viewModel.emptyImageRes = tabId;
        loadMessages(true, tabId);
        if (tabId == R.id.message_package_tab) {
            packageTab.setSelect(true);
            workTab.setSelect(false);
        } else {
            packageTab.setSelect(false);
            workTab.setSelect(true);
        }
    }

    /**
     * The first argument goes to the work tab badge and the second to the package tab badge.
     */
    private void updateUnreadCounts(int workCount, int packageCount) {
        packageTab.setBadgeCount(packageCount);
        workTab.setBadgeCount(workCount);
    }

    @Override
    public void onMessage(Message2 message) {
        super.onMessage(message);
        // A new-message push reloads page 1 of whichever tab is selected.
        if (TextUtils.equals("message_new_msg_push", message.name)) {
            loadMessages(true, viewModel.emptyImageRes);
        }
    }

    @Override
    public int getTopMarginViewId() {
        return R.id.message_tab;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(requireActivity()).get(MessageViewModel.class);
        adapter = new LoadMoreAdapter();
        adapter.setLoadMoreListener(this);
        MessageCardBinder messageCardBinder = new MessageCardBinder(viewModel);
        messageCardBinder.setClickListener(this::onMessageClick);
        messageCardBinder.setLongClickListener(this::showLongClickPopup);

        adapter.registerBinder(BaseMsgEntity.class, messageCardBinder);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(
                new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        outRect.left = ScreenUtil.dip2px(16);
                        outRect.right = ScreenUtil.dip2px(16);
                        outRect.top = ScreenUtil.dip2px(16);
                    }
                });
        adapter.attachRecyclerView(recyclerView);

        // 预选消息页签
        boolean packageTabStored = viewModel.emptyImageRes == R.id.message_package_tab;
        setSelectedTab(R.id.message_package_tab);
        // If the stored tab is already the package tab, setSelectedTab returns without loading, so
        // this call makes sure the first page is requested.
        if (packageTabStored) {
            loadMessages(true, viewModel.emptyImageRes);
        }
    }

    @Override
    public void onLoadMore() {
        // Called with isRefresh false, so pageNum is not reset and the request asks for the page
        // after the last one loaded.
        loadMessages(false, viewModel.emptyImageRes);
    }

    @Override
    public String getPageSn() {
        return "134380";
    }

    @Override
    public boolean isPageTimeEnabled() {
        return true;
    }

    @Override
    public String getName2() {
        return "message";
    }

    /**
     * Requests one page for a tab. Any id other than the package tab uses the work endpoint. Every
     * branch of the callback ends in showMessages, so the adapter's loading state is settled on
     * each outcome.
     */
    private void loadMessages(boolean isRefresh, int tabId) {
        if (isRefresh) {
            // A refresh restarts at page 1; later pages come from pageNum, which is advanced on
            // success.
            viewModel.pageNum = 1;
        }
        String url = null;
        if (tabId == R.id.message_package_tab) {
            url = "/api/logistics_roubaix/notice/package/message";
        } else {
            url = "/api/logistics_roubaix/notice/work/message";
        }
        Map<String, String> body = new HashMap<>(2);
        SafeCollections.put(body, "page_index", String.valueOf(viewModel.pageNum));
        SafeCollections.put(body, "page_size", String.valueOf(viewModel.pageSize));
        showTipWithOptions("加载中", true, new String[]{ProgressStyle.BLACK.styleName});
        PageTimeRecorderManager.getInstance().onRequestStart(this);
        HttpUtils.postWithBody(
                url,
                null,
                body,
                new EntityCallback<MessageResponse>() {
                    @Override
                    public void onSuccess(MessageResponse response) {
                        handleSuccess(response);
                    }

                    @Override
                    public void onError(MessageResponse response) {
                        handleError(response);
                    }

                    public void handleSuccess(MessageResponse response) {
                        super.onSuccess(response);
                        PageTimeRecorderManager.getInstance().onRequestEnd(MessageFragment.this);
                        PageTimeRecorderManager.getInstance().observeDrawEnd(MessageFragment.this, recyclerView);
                        // hasData is false only when the server returns no data object at all.
                        boolean hasData = true;
                        Data data = response.data;
                        if (data == null) {
                            data = new Data();
                            // Load-more stays enabled after a failed load-more so the user can
                            // retry. It is disabled after a failed refresh, which also shows the
                            // empty view.
                            data.hasMore = !isRefresh;
                            data.setMessageInfoList(null);
                            hasData = false;
                            if (isRefresh) {
                                emptyView.setVisibility(View.VISIBLE);
                                SafeCollections.setText(emptyText, "暂无任何包裹提醒");
                            }
                        } else {
                            // An empty first page shows the empty view and leaves pageNum at 1.
                            // Any other page, including an empty load-more page, advances pageNum.
                            if (data.getMessageInfoList().isEmpty() && isRefresh) {
                                emptyView.setVisibility(View.VISIBLE);
                                SafeCollections.setText(emptyText, "暂无任何包裹提醒");
                            } else {
                                emptyView.setVisibility(View.GONE);
                                viewModel.pageNum++;
                            }
                        }
                        showMessages(data, isRefresh, hasData);
                        // Only a server data object carries unread counts; the empty stand-in
                        // would reset them to zero.
                        if (hasData) {
                            onUnreadCountChanged(data.workMsgUnreadTotal, data.packageMsgUnreadTotal);
                        }
                        bindGuide(data.noticeGuideInfo);
                    }

                    // A failure builds an empty Data, with the same hasMore rule as a missing data
                    // object. It still goes through showMessages so the adapter stops loading.
                    public void handleError(MessageResponse response) {
                        super.onError(response);
                        Data data = new Data();
                        data.hasMore = !isRefresh;
                        data.setMessageInfoList(null);
                        if (isRefresh) {
                            emptyView.setVisibility(View.VISIBLE);
                            SafeCollections.setText(emptyText, "暂无任何包裹提醒");
                        }
                        showMessages(data, isRefresh, true);
                    }

                    @Override
                    public void onRawData(int errorCode, String errorMsg) {
                        super.onRawData(errorCode, errorMsg);
                        Data data = new Data();
                        data.hasMore = !isRefresh;
                        data.setMessageInfoList(null);
                        if (isRefresh) {
                            emptyView.setVisibility(View.VISIBLE);
                            SafeCollections.setText(emptyText, "暂无任何包裹提醒");
                        }
                        showMessages(data, isRefresh, true);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        hideTip();
                        if (isRefresh) {
                            recyclerView.scrollToPosition(0);
                        }
                    }
                });
    }

    /**
     * Shows the guide banner when the response carries guide info and hides it otherwise. An
     * impression event is sent on every bind with guide info, so each successful load that carries
     * a guide reports one.
     */
    private void bindGuide(MessageResponse.NoticeGuideInfo noticeGuideInfo) {
        if (noticeGuideInfo != null) {
            EventTracker.newBuilder().event("impr").put("page_sn", getPageSn()).put("page_el_sn", "9175644").track();
            SafeCollections.setVisibility(guideView, View.VISIBLE);
            GlideUtils.with(getContext())
                    .load(noticeGuideInfo.iconUrl)
                    .into(guideImage);
            SafeCollections.setText(guideText, noticeGuideInfo.content);
            guideCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 关闭时上报推荐引导
                    SafeCollections.setVisibility(guideView, View.GONE);
                    // The banner is hidden before the report is sent. The callback result is only
                    // logged and never brings the banner back.
                    HttpUtils.postWithBody("/api/logistics_roubaix/notice/guide/callback", "", new HashMap<>(), new ParsedCallback<BaseHttpEntity>() {
                        @Override
                        public void onResult(int code, BaseHttpEntity response) {
                            PLog.i(TAG, "click close callback code: " + code + ", response: " + (response == null ? "null" : response.success));
                        }

                        @Override
                        public void onRawResult(int code, String errorMsg) {
                            PLog.i(TAG, "click close callback code: " + code + ", errorMsg: " + errorMsg);
                        }
                    });
                }
            });
            MessageResponse.ButtonInfo buttonInfo = noticeGuideInfo.buttonInfo;
            // Without button info, the action text and its click handler are left unchanged.
            if (buttonInfo != null) {
                SafeCollections.setText(guideActionText, buttonInfo.buttonText);
                guideActionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.newBuilder().event("click").put("page_sn", getPageSn()).put("page_el_sn", "9175644").track();
                        JumpOutUtils.jumpByType(
                                buttonInfo.actionType,
                                buttonInfo.actionLink,
                                buttonInfo.bottomActionLink,
                                buttonInfo.bottomAppletConfig,
                                getContext(),
                                "message");
                    }
                });
            }
        } else {
            SafeCollections.setVisibility(guideView, View.GONE);
        }
    }

    private void showMessages(Data data, boolean isRefresh, boolean hasData) {
        // On refresh the view model's list is replaced and the whole adapter is redrawn. On
        // load-more, range[0] is used as the first inserted position and range[1] as the item
        // count. For example, 20 items shown plus a page of 10 gives {20, 10}.
        int[] range = viewModel.addItems(data.getMessageInfoList(), isRefresh);
        adapter.setItems(viewModel.getItems());
        if (isRefresh) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(SafeCollections.get(range, 0), SafeCollections.get(range, 1));
        }
        adapter.finishLoading(hasData);
        // hasMore from the server decides whether scrolling to the end triggers another
        // loadMessages via the adapter.
        adapter.setLoadMoreEnabled(data.hasMore);
    }

    /**
     * The position was captured at long-press time, and the list may have been reloaded since
     * then. The item is removed only if the position is still in range and the entry there has the
     * same serialNo; otherwise nothing changes.
     */
    private void removeMessage(BaseMsgEntity entity, int position) {
        if (position < 0 || position >= SafeCollections.size(viewModel.getItems())) {
            return;
        }
        Object object = SafeCollections.get(viewModel.getItems(), position);
        if (object instanceof BaseMsgEntity && SafeCollections.isEqual(((BaseMsgEntity) object).serialNo,
                entity.serialNo)) {
            viewModel.getItems().remove(position);
            adapter.setItems(viewModel.getItems());
            adapter.notifyItemRemoved(position);
            PLog.i(TAG, "delete success, serialNo: " + entity.serialNo + ", pos: " + position);
        }
    }

    /**
     * Callers pass the work total first and the package total second. The values reach
     * updateUnreadCounts in that order, so each badge gets its own count. The saved total is the
     * sum of both, and other screens are told to refresh through the message center.
     */
    private void onUnreadCountChanged(int packageMsgUnreadTotal, int workMsgUnreadTotal) {
        updateUnreadCounts(packageMsgUnreadTotal, workMsgUnreadTotal);
        PLog.i(TAG, "packageMsgUnreadTotal=%s,workMsgUnreadTotal=%s", packageMsgUnreadTotal, workMsgUnreadTotal);
        UserPrefs.setMessageUnreadCount(workMsgUnreadTotal + packageMsgUnreadTotal);
        MessageCenter.getInstance().send(new Message2("unread_message_count_change"));
    }

    /**
     * Marks the message read on the server without waiting for the result; badges update only on a
     * successful response. The click is tracked as message_type "1" for type 25 and "0" for all
     * others. Type 10 is handled in the app and never opens jumpUrl.
     */
    private void onMessageClick(BaseMsgEntity entity) {
        Map<String, String> params = new HashMap<>();
        SafeCollections.put(params, "serial_no", entity.serialNo);
        HttpUtils.postWithBody(
                "/api/logistics_roubaix/notice/message/read",
                null,
                params,
                new ParsedCallback<MessageResponse>() {
                    @Override
                    public void onResult(int errorCode, MessageResponse response) {
                        if (response != null && response.success && response.data != null) {
                            onUnreadCountChanged(response.data.workMsgUnreadTotal, response.data.packageMsgUnreadTotal);
                        }
                    }

                    @Override
                    public void onRawResult(int errorCode, String errorMsg) {
                    }
                });

        /**
         * 埋点
         */
        if (entity.messageTypeCode == 25) {
            EventTracker.newBuilder().event("click").put("page_sn", "92153")
                    .put("page_el_sn", "7675925")
                    .put("message_type", "1")
                    .track();
        } else {
            EventTracker.newBuilder().event("click").put("page_sn", "92153")
                    .put("page_el_sn", "7675925")
                    .put("message_type", "0")
                    .track();
        }

        // Type 10 shows a toast if the user has already joined, otherwise it opens the invitation
        // list.
        if (entity.messageTypeCode == 10) {
            if (UserPrefs.isJoinOrgFlag()) {
                ToastUtil.showActivityToast(getActivity(), "您已加入网点");
            } else {
                // 跳转到邀请列表页面
                openInvitation();
            }
            return;
        }

        UrlRouter.getInstance().open(getActivity(), entity.jumpUrl);
    }

    /**
     * need_refresh asks the invitation page to reload its data when opened.
     */
    private void openInvitation() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_refresh", true);
        UrlRouter.getInstance().buildRouter("branch_invitation").with(bundle).go(getActivity());
    }

    private void markAllRead() {
        Map<String, String> body = new HashMap<>();
        // The server takes "1" for the package tab and "2" for the work tab.
        SafeCollections.put(body, "msg_notice_type", viewModel.emptyImageRes == R.id.message_package_tab ? "1" : "2");
        showTipWithOptions("", true, new String[]{ProgressStyle.MESSAGE.styleName});
        HttpUtils.postWithBody(
                "/api/logistics_roubaix/notice/message/readAll",
                null,
                body,
                new ParsedCallback<BaseHttpEntity>() {
                    @Override
                    public void onResult(int errorCode, BaseHttpEntity response) {
                        hideTip();
                        if (response == null) {
                            PLog.e(TAG, "response is null.");
                            return;
                        }
                        // Page 1 is reloaded so the list and badges reflect the server state. An
                        // error message in the body is still shown as a toast when present.
                        loadMessages(true, viewModel.emptyImageRes);
                        PLog.i(TAG, "response not success, code: " + errorCode + ", errorMsg: " + response.errorMsg);
                        if (!TextUtils.isEmpty(response.errorMsg)) {
                            ToastUtil.showTextInContext(getContext(), response.errorMsg);
                        }
                    }

                    @Override
                    public void onRawResult(int errorCode, String errorMsg) {
                        hideTip();
                        ToastUtil.showTextInContext(getContext(), errorMsg);
                        PLog.e(TAG, "response fail, code: " + errorCode + ", errorMsg: " + errorMsg);
                    }
                });
    }

    /**
     * After a successful delete, the row is removed locally without a full reload, and the badges
     * update only when the response carries counts.
     */
    private void deleteMessage(BaseMsgEntity entity, int position) {
        Map<String, String> body = new HashMap<>();
        SafeCollections.put(body, "serial_no", entity.serialNo);
        showTipWithOptions("", true, new String[]{ProgressStyle.MESSAGE.styleName});
        HttpUtils.postWithBody("/api/logistics_roubaix/notice/message/delete", null, body,
                new ParsedCallback<UnreadCountResponse>() {
                    @Override
                    public void onResult(int errorCode, UnreadCountResponse response) {
                        hideTip();
                        if (response == null) {
                            PLog.e(TAG, "requestDeleteMessage response is null.");
                            return;
                        }
                        if (response.success) {
                            ToastUtil.showTextInContext(getContext(), "删除成功");
                            removeMessage(entity, position);
                            if (response.unreadCount != null) {
                                onUnreadCountChanged(response.unreadCount.workMsgUnreadTotal,
                                        response.unreadCount.packageMsgUnreadTotal);
                                PLog.i(TAG, "workMsgUnreadTotal: " + response.unreadCount.workMsgUnreadTotal + ", " +
                                        "packageMsgUnreadTotal: " + response.unreadCount.packageMsgUnreadTotal);
                            }
                        } else {
                            ToastUtil.showTextInContext(getContext(), response.errorMsg);
                            PLog.w(TAG, "response not success, code: " + errorCode +
                                    ", errorMsg: " + response.errorMsg + ", data is null: "
                                    + (response.unreadCount == null));
                        }
                    }

                    @Override
                    public void onRawResult(int errorCode, String errorMsg) {
                        hideTip();
                        ToastUtil.showTextInContext(getContext(), errorMsg);
                        PLog.e(TAG, "response fail, code: " + errorCode + ", errorMsg: " + errorMsg);
                    }
                });
    }

    /**
     * The pressed card stays highlighted while the popup is open and goes back to the normal card
     * background when it closes. Because the popup is focusable, a touch outside dismisses it.
     */
    private void showLongClickPopup(BaseMsgEntity entity, View itemView, int position) {
        PLog.i(TAG, "popupWin show, processMsgItemLongClick, serialNo: " + entity.serialNo);
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.popup_window_long_click, null);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupView.findViewById(R.id.delete_layout).setOnClickListener((view) -> onDeleteClick(popupWindow,
                entity, position, view));
        popupWindow.setElevation(ScreenUtil.dip2px(8));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                itemView.setBackgroundResource(R.drawable.task_card_bg);
            }
        });
        itemView.setBackgroundResource(R.drawable.message_card_select_bg);
        // The popup is anchored at the horizontal middle of the card, shifted up 20dp so it
        // overlaps the card's bottom edge.
        SensitiveApiGuard.showAsDropDownSafe(popupWindow, itemView, itemView.getWidth() / 2,
                -ScreenUtil.dip2px(20));
    }

    private void onDeleteClick(PopupWindow popupWindow, BaseMsgEntity entity, int position, View clickView) {
        // Dismissing first restores the card background before the delete request starts.
        popupWindow.dismiss();
        deleteMessage(entity, position);
    }
}
