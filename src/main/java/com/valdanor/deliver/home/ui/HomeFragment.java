/*
 * Hosts the courier home screen: a pull-to-refresh page with a banner, a search bar whose backdrop
 * fades in on scroll, a tip strip, a waybill section and a shortcut grid. Each time the page
 * becomes visible, it first binds any preloaded data and then asks the server for fresh data and a
 * gray-release flag. A successful response runs through bindHomeData, which shows or hides each
 * section. A failed response runs through showErrorState instead. Waybill taps pass through an
 * auth-gated click listener before they open dialogs, routes or the open-account request, and a
 * successful open reloads the page.
 */
package com.valdanor.deliver.home.ui;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.adapter.DailyStatsAdapter;
import com.valdanor.deliver.home.adapter.RealtimeStatsAdapter;
import com.valdanor.deliver.home.adapter.ShortcutAdapter;
import com.valdanor.deliver.home.bean.GrayConfigResponse;
import com.valdanor.deliver.home.bean.HomeResponse;
import com.valdanor.deliver.home.bean.OpenResponse;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.startmonitor.AppStartMonitor;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.slider.BannerInfo;
import com.valdanor.foundation.basekit.slider.SliderBannerView;
import com.valdanor.foundation.basekit.slider.SlidePagerAdapter;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.AuthUtils;
import com.valdanor.foundation.basekit.utils.NotificationUtils;
import com.valdanor.foundation.basekit.utils.WayBillOpenUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also serves as the banner's visibility checker: the banner asks isBannerVisible before it
 * slides.
 */
public class HomeFragment extends BaseFragment implements SlidePagerAdapter.VisibilityChecker {
    @Deprecated
    private int pageSn = 92946;

    private SwipeRefreshLayout refreshLayout;
    NestedScrollView scrollView;
    HomePrintView printView;
    private SliderBannerView bannerView;
    private FrameLayout searchModule;
    private FrameLayout titleBarOverlay;
    private FrameLayout searchBar;

    private TextView tipText;
    private ConstraintLayout perfectInfoLayout;
    private TextView tipActionText;
    private ConstraintLayout waybillStatusLayout;
    private ConstraintLayout waybillInfoLayout;
    private ConstraintLayout waybillActionLayout;
    private ConstraintLayout noticeLayout;
    private TextView waybillCountText;
    private TextView pendingText;
    private TextView noticeText;
    private TextView summaryText;
    private TextView summaryDetailText;
    private TextView unopenedTitle;
    private TextView unopenedDesc;
    private TextView unopenedAction;
    private ImageView statusIcon;
    private RecyclerView summaryList;
    private RecyclerView actionList;
    private RecyclerView bottomList;
    private ConstraintLayout bottomLayout;
    private TextView footerText;

    private RealtimeStatsAdapter summaryAdapter;
    private DailyStatsAdapter actionAdapter;
    private ShortcutAdapter bottomAdapter;

    private FrameLayout errorLayout;

    /**
     * True until the first resume while the fragment is shown. It makes the home dialog appear
     * only once from onResume; later showings come from onHiddenChanged.
     */
    private boolean coldStartPending = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppStartMonitor.getInstance().markStart("home_page_create");

        // Posting to the decor view queues the mark behind the work already waiting on the main
        // thread, so "home_page_visible" is recorded later than "home_page_create". The AB flag
        // turns this extra mark off.
        if (getActivity() != null && !AbTestManager.getBoolean("ab_forbid_cold_start_stat_12500", false)) {
            getActivity().getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    AppStartMonitor.getInstance().markStart("home_page_visible");
                }
            });
        }
    }

    @Override
    public void onMessage(Message2 message) {
        super.onMessage(message);
        PLog.i("HomeFragment", "Home onReceive:" + message.name);
        // Only "printer_connect" is handled here, even though createContentView also registers
        // "APP_FOREGROUND_CHANGED". That second type falls through to the base class only.
        switch (message.name) {
            case "printer_connect":
                printView.refreshDeviceList();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs when the fragment is shown again, for example on a tab switch. It repeats the
        // page-view, dialog and data requests that onResume performs for the first showing, and
        // resets the scroll so the page opens at its top.
        if (!hidden) {
            PLog.i("HomeFragment", "onHiddenChanged hidden=%s,scrolltotop", hidden);
            scrollView.scrollTo(0, 0);
            EventTracker.newBuilder()
                    .op("pv")
                    .append("page_sn", String.valueOf(pageSn))
                    .track();
            new HomeDialogHelper(this).showHomeDialog();
            requestHomeData();
            requestGrayCheck();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppStartMonitor.getInstance().markStart("home_page_resume");

        EventTracker.newBuilder()
                .op("pv")
                .append("page_sn", String.valueOf(pageSn))
                .track();
        // Device list refresh is skipped while Bluetooth is off.
        if (printView.isBluetoothEnabled()) {
            printView.refreshDeviceList();
        }

        // Preload binds cached data first. The network request below then overwrites it once it
        // answers. A hidden fragment still binds the preload but does not hit the network.
        preloadHomeData();
        if (!isHidden()) {
            PLog.i("HomeFragment", "onResume not hidden, request home page.");
            requestHomeData();
            requestGrayCheck();

            if (coldStartPending) {
                PLog.i("HomeFragment", "onResume not hidden and cold start, request dialog.");
                new HomeDialogHelper(this).showHomeDialog();
                coldStartPending = false;
            }
        }
    }


    @Override
    public void onBecomeVisible(boolean visible) {
        super.onBecomeVisible(visible);
        // The AB flag defaults to true, so the banner is told about visibility changes unless the
        // flag is turned off remotely.
        if (bannerView != null && AbTestManager.getBoolean("ab_fix_pda_anr_14000", true)) {
            bannerView.onPageVisibilityChanged(visible);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, parent, false);
        List<String> messageTypes = new ArrayList<>();
        messageTypes.add("printer_connect");
        messageTypes.add("APP_FOREGROUND_CHANGED");

        // Registration happens before the views exist. onMessage dereferences printView, so a
        // message that arrived before initViews finished would find it null.
        registerMessageTypes(messageTypes);
        initViews(view);

        return view;
    }

    public void initViews(View view) {

        refreshLayout = view.findViewById(R.id.swipe_refresh_container);
        // Pull-to-refresh reloads data and printers. The spinner is stopped on a fixed delay, not
        // when the request returns.
        refreshLayout.setOnRefreshListener(() -> reloadHome());

        scrollView = view.findViewById(R.id.scrollView);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Passing -1 asks updateSearchAlpha to derive the overlay alpha from scrollY.
                updateSearchAlpha(scrollY, -1f);
            }
        });
        bannerView = view.findViewById(R.id.sliders);
        bannerView.setFragmentManager(getFragmentManager());
        // Registers this fragment so the banner can call isBannerVisible.
        bannerView.setBannerContainer(this);

        searchModule = view.findViewById(R.id.search_module);
        titleBarOverlay = view.findViewById(R.id.title_bar_overlay);
        searchBar = view.findViewById(R.id.search_bar);
        searchBar.setOnClickListener(this::onSearchClick);
        // Must run after searchModule and searchBar are looked up, because it edits their layout
        // params.
        adjustSearchHeight();

        errorLayout = view.findViewById(R.id.error_layout);
        perfectInfoLayout = view.findViewById(R.id.perfect_info_layout);
        tipText = view.findViewById(R.id.tip_text);
        tipActionText = view.findViewById(R.id.tip_action_text);

        waybillStatusLayout = view.findViewById(R.id.waybill_status_layout);
        waybillInfoLayout = view.findViewById(R.id.waybill_info_layout);
        waybillActionLayout = view.findViewById(R.id.action_layout);
        bottomLayout = view.findViewById(R.id.bottom_layout);
        noticeLayout = view.findViewById(R.id.notice_layout);

        waybillCountText = view.findViewById(R.id.waybill_count_text);
        pendingText = view.findViewById(R.id.delivering_count_text);

        noticeText = view.findViewById(R.id.delivering_notice_text);
        unopenedTitle = view.findViewById(R.id.unopened_title);
        unopenedDesc = view.findViewById(R.id.unopened_desc);
        unopenedAction = view.findViewById(R.id.action_btn);

        summaryText = view.findViewById(R.id.balance_text);
        summaryDetailText = view.findViewById(R.id.balance_detail_text);

        footerText = view.findViewById(R.id.footer_text);
        statusIcon = view.findViewById(R.id.status_img);

        summaryList = view.findViewById(R.id.summary_list);
        actionList = view.findViewById(R.id.action_list);
        bottomList = view.findViewById(R.id.bottom_list);

        summaryAdapter = new RealtimeStatsAdapter(getContext());
        actionAdapter = new DailyStatsAdapter(getContext());
        bottomAdapter = new ShortcutAdapter(getContext());

        int spanCount = 4;
        // Realtime stats lay out in 5 columns, daily stats in 2, and shortcuts in 4.
        GridLayoutManager summaryManager =  new GridLayoutManager(getContext(), 5);
        GridLayoutManager pendingManager =  new GridLayoutManager(getContext(),  2, LinearLayoutManager.VERTICAL, false);
        GridLayoutManager bottomManager = new GridLayoutManager(getContext(), spanCount, LinearLayoutManager.VERTICAL, false);
        summaryList.setLayoutManager(summaryManager);
        // With nested scrolling off, the stats grid scrolls together with the outer
        // NestedScrollView instead of claiming the gesture.
        summaryList.setNestedScrollingEnabled(false);
        actionList.setLayoutManager(pendingManager);
        bottomList.setLayoutManager(bottomManager);
        summaryList.setAdapter(summaryAdapter);
        actionList.setAdapter(actionAdapter);
        bottomList.setAdapter(bottomAdapter);

        printView = view.findViewById(R.id.print_layout);
    }

    private void reloadHome() {
        requestHomeData();
        requestGrayCheck();
        printView.refreshDeviceList();
        // Stops the refresh spinner 500 ms after the pull, whether or not the requests have
        // finished.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "initView", () -> stopRefreshing(), 500);
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    private void onSearchClick(View view) {
        UrlRouter.getInstance().open(getContext(), "task_search");

    }
    /**
     * Expects userInfo, waybill info, realtime and daily stats, and shortcut info to be non-null.
     * Each of them is dereferenced without a check.
     */
    public void bindHomeData (HomeResponse.HomeData homeData) {
        // Binding recomputes the overlay alpha from the current scroll, which undoes the forced
        // alpha 1 that showErrorState sets.
        updateSearchAlpha(scrollView.getScrollY(), -1f);
        errorLayout.setVisibility(View.GONE);
        HomeResponse.UserInfo userInfo = homeData.getUserInfo();
        // The server's authPass value becomes the global flag that GuardedClickListener reads to
        // decide whether to skip the real-name check.
        AuthUtils.authRequired = userInfo.authPass;
        // Tip priority: the profile-completion prompt wins when the server asks for it and the
        // station setting allows it. Otherwise the notification prompt shows if channels are off.
        // Otherwise the strip is hidden.
        if (userInfo.needPerfectPostInfo && UserPrefs.isStationShow()) {
            perfectInfoLayout.setVisibility(View.VISIBLE);
            SafeCollections.safeSetText(tipText, "完善基础信息，享平台退货流量");
            SafeCollections.safeSetText(tipActionText, "去完善");
            EventTracker.newBuilder()
                    .op("pv")
                    .append("page_sn", String.valueOf(pageSn))
                    .append("page_el_sn", "5536397")
                    .track();
            // Stations with waybills open go straight to the profile page. Others are first shown
            // the open-waybill help dialog.
            if (UserPrefs.isStationWaybillOpen()) {
                tipActionText.setOnClickListener(this :: onPerfectInfoClick);
            } else {
                tipActionText.setOnClickListener(this :: showHelpDialog);
            }
        } else if (!NotificationUtils.areChannelsEnabled()) {
            perfectInfoLayout.setVisibility(View.VISIBLE);
            SafeCollections.safeSetText(tipText, "开启消息通知，不错过一个订单");
            SafeCollections.safeSetText(tipActionText, "去开启");
            tipActionText.setOnClickListener(this :: onNotifyClick);
            // Delayed so the scroll happens after layout, bringing the newly shown notification
            // tip into view.
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "scrollView", () -> scrollToTop(),
                    500);

        } else {
            perfectInfoLayout.setVisibility(View.GONE);
        }

        updateBanner(homeData.getBannerInfo());

        HomeResponse.WaybillStatusInfo waybillInfo = homeData.getWaybillInfo();

        // Opened accounts show stats, the action area and the notice. Any other state shows the
        // status card with icon, text and open button.
        if (waybillInfo.isOpened()) {
            waybillStatusLayout.setVisibility(View.GONE);
            waybillInfoLayout.setVisibility(View.VISIBLE);
            waybillActionLayout.setVisibility(View.VISIBLE);
            noticeLayout.setVisibility(View.VISIBLE);

            HomeResponse.RealtimeStatsInfo realtimeInfo = homeData.getRealtimeStatsInfo();
            summaryAdapter.setItems(realtimeInfo.items);
            SafeCollections.safeSetText(waybillCountText, realtimeInfo.title);

            HomeResponse.DailyStatsInfo dailyInfo = homeData.getDailyStatsInfo();
            actionAdapter.setItems(dailyInfo.items);
            SafeCollections.safeSetText(pendingText, dailyInfo.title);
            SafeCollections.safeSetText(noticeText, dailyInfo.detailText);
            // The listener captures this response's dailyInfo, so a later bind replaces it with
            // the newer detailUrl.
            waybillActionLayout.setOnClickListener(view -> onWaybillActionClick(dailyInfo, view));

            SafeCollections.safeSetText(summaryText, waybillInfo.title);
            String summaryDetailString = waybillInfo.balanceRemindText + " " + waybillInfo.remainBalance;
            // Worked example: balanceRemindText "ABC" and remainBalance "12.50" give "ABC 12.50".
            // Then start = 3 + 1 = 4 and end = 5 + 4 = 9, so only "12.50" is coloured red.
            if (waybillInfo.isBalanceNotEnough) {
                // highlight the remaining balance part after the separating space
                SpannableString spannableString = new SpannableString(summaryDetailString);
                int start = SafeCollections.safeLength(waybillInfo.balanceRemindText) + 1;
                int end = SafeCollections.safeLength(waybillInfo.remainBalance) + start;
                spannableString.setSpan(new ForegroundColorSpan(SafeFormatUtils.safeParseColor("#E53B43")), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                SafeCollections.safeSetText(summaryDetailText, spannableString);
            } else {
                SafeCollections.safeSetText(summaryDetailText, summaryDetailString);
            }
            // The notice tap goes through the real-name gate with guard code 20 before
            // handleWaybillAction runs.
            noticeLayout.setOnClickListener(new GuardedClickListener(o -> onWaybillSpanTap(waybillInfo, o), 20));
        } else {
            waybillStatusLayout.setVisibility(View.VISIBLE);
            waybillInfoLayout.setVisibility(View.GONE);
            waybillActionLayout.setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);

            // While the application is under review, there is nothing to act on, so the open
            // button is hidden.
            if (waybillInfo.isOngoing()) {
                unopenedAction.setVisibility(View.GONE);
            } else {
                unopenedAction.setVisibility(View.VISIBLE);
            }

            // The icon is set only for the not-opened, ongoing and failed states. Any other state
            // keeps whatever image was there before.
            if (waybillInfo.isNotOpened()) {
                statusIcon.setImageResource(R.drawable.waybill_unopen);
            } else if (waybillInfo.isOngoing()) {
                statusIcon.setImageResource(R.drawable.waybill_reviewing);
            } else if (waybillInfo.isFailed()) {
                statusIcon.setImageResource(R.drawable.waybill_reject);
            }

            SafeCollections.safeSetText(unopenedTitle, waybillInfo.statusDesc);
            SafeCollections.safeSetText(unopenedDesc, waybillInfo.notOpenRemindText);
            SafeCollections.safeSetText(unopenedAction, waybillInfo.openText);
            // Uses the same auth gate and code as the notice tap. In this branch, the tap leads to
            // the open dialog for not-opened or failed accounts.
            unopenedAction.setOnClickListener(new GuardedClickListener(o -> onWaybillTap(waybillInfo, o), 20));
        }

        HomeResponse.ShortcutMenuInfo shortcutInfo = homeData.getShortcutMenuInfo();
        bottomLayout.setVisibility(View.VISIBLE);
        // The fragment is passed along with the items. The empty check below then hides the
        // loading tip.
        bottomAdapter.setData(shortcutInfo.items, this);
        if (shortcutInfo.items == null || SafeCollections.safeSize(shortcutInfo.items) == 0) {
            hideTip();
        }
        SafeCollections.safeSetText(footerText, shortcutInfo.title);
        printView.setVisibility(View.VISIBLE);

    }

    private void onNotifyClick(View view) {
        NotificationUtils.openAppSettings(getActivity());
    }

    private void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }


    // Runs the action right away when authenticated, otherwise only after the auth check succeeds.
    public class GuardedClickListener implements View.OnClickListener {
        Consumer2 action;
        int guardCode;

        public GuardedClickListener(Consumer2 action, int guardCode) {
            this.action = action;
            this.guardCode = guardCode;
        }

        @Override
        public void onClick(View view) {
            // authRequired holds the server's authPass value. When it is true, the action runs at
            // once. When it is false, the action runs only from the onAuthPassed callback, and
            // nothing runs if the check does not pass.
            if (AuthUtils.authRequired) {
                action.accept(view);
            } else {
                AuthUtils.checkRealNameWithContext(guardCode, new AuthUtils.AuthCallback() {
                    @Override
                    public void onAuthPassed() {
                        action.accept(view);
                    }
                }, getContext());
            }

        }
    }
    private void onPerfectInfoClick(View view) {
        Bundle bundle = new Bundle();
        // "from" = 0 tells the profile page which entry opened it.
        bundle.putInt("from", 0);
        Router.build("perfect_info_page").with(bundle).go(this);
        EventTracker.newBuilder()
                .op("click")
                .append("page_sn", String.valueOf(pageSn))
                .append("page_el_sn", "5536397")
                .track();
    }

    private void showHelpDialog(View v) {
        // The dialog gets this page's sn and requestHomeData as its completion callback, so the
        // page reloads after the dialog's flow.
        WayBillOpenUtils.showOpenWayBillDialog(getContext(), getFragmentManager(), String.valueOf(pageSn), 0, this::requestHomeData );
    }

    private void onWaybillActionClick(HomeResponse.DailyStatsInfo dailyInfo, View view) {
        UrlRouter.getInstance().open(getContext(), dailyInfo.detailUrl);
    }

    /**
     * Both tap handlers ignore the view argument and share handleWaybillAction. Which one is wired
     * depends on whether the account is opened.
     */
    private void onWaybillSpanTap(HomeResponse.WaybillStatusInfo waybillInfo, Object o) {
        handleWaybillAction(waybillInfo);
    }
    private void onWaybillTap(HomeResponse.WaybillStatusInfo waybillInfo, Object o) {
        handleWaybillAction(waybillInfo);
    }

    private void updateBanner(List<BannerInfo> list) {
        if (bannerView == null) {
            return;
        }
        // Sliding is stopped before new items are set or the banner is hidden, so the old list
        // never keeps animating.
        bannerView.stopSlide();
        // An empty list uses INVISIBLE, which keeps the banner's space in the layout.
        // showErrorState uses GONE instead.
        if (list == null || SafeCollections.safeSize(list) == 0) {
            // invisible
            bannerView.setVisibility(View.INVISIBLE);
            return;
        }
        BannerInfo bannerInfo = SafeCollections.safeGet(list, 0);
        // Only the first item's image URL decides visibility, but the whole list is handed to the
        // slider.
        if (bannerInfo != null && !TextUtils.isEmpty(bannerInfo.img_url)) {
            PLog.i("HomeFragment", "banner data valid, show banner");
            bannerView.setVisibility(View.VISIBLE);
            int screenWidth = ScreenUtil.getDisplayWidth(getActivity());
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
            // Worked example: with a 1080 px display width, the height becomes (int)(1080 / 2.2) =
            // 490. adjustBannerHeight may then enlarge it.
            lp.height = (int) (screenWidth / 2.2);
            adjustBannerHeight();
            bannerView.requestLayout();
            bannerView.setSlideItems(list);
        } else {
            bannerView.setVisibility(View.INVISIBLE);
        }
    }

    private void preloadHomeData() {
        if (!AbTestManager.getBoolean("ab_test_preload_home_data_12800", true)) {
            PLog.i("HomeFragment", "preloadHomePageData abort");
            return;
        }

        // takeHomeData hands over whatever the preloader holds. A null result means nothing was
        // preloaded and the page waits for the network.
        HomeResponse.HomeData preloadDate = HomePagePreloader.getInstance().takeHomeData();
        if (preloadDate != null) {
            bindHomeData(preloadDate);
            PLog.i("HomeFragment", "preload data ready");
        } else {
            PLog.i("HomeFragment", "preload data is null");
        }
    }
    public void requestHomeData() {
        // Shows a black-style progress tip with empty text. Both callbacks below call hideTip, so
        // every finished request removes it.
        showTip("", ProgressStyle.BLACK);
        AppStartMonitor.getInstance().markStart("home_request_start");
        HttpUtils.getWithParams("/api/logistics_roubaix/homepage", null, null, new ParsedCallback<HomeResponse>() {


            @Override
            public void onResult(int statusCode, HomeResponse response) {
                hideTip();

                AppStartMonitor.getInstance().markStart("home_request_end");
                AppStartMonitor.getInstance().putExtra("home_request_code", String.valueOf(statusCode));

                // A null body or success == false counts as a failure, and so does a missing data
                // field further down. All three end in showErrorState.
                if (response == null || !response.success) {
                    showErrorState();
                    PLog.e("HomeFragment", "error response, code: " + statusCode);
                    return;
                }
                if (response.data != null) {
                    bindHomeData(response.data);
                    // Clearing the cache after a live bind stops the next onResume from rebinding
                    // older preloaded data over fresh content.
                    HomePagePreloader.getInstance().clearHomeData();
                } else {
                    showErrorState();
                    PLog.e("HomeFragment", "error data");
                }
            }

            @Override
            public void onRawResult(int statusCode, String response) {
                hideTip();
                AppStartMonitor.getInstance().markStart("home_request_end");
                AppStartMonitor.getInstance().putExtra("home_request_code", String.valueOf(statusCode));
                PLog.e("HomeFragment", "response fail");
                showErrorState();
                ToastUtil.showTextSmart(getActivity(), response);
            }

        });
    }

    private void openWaybillAccount() {

        String endURL = "/api/logistics_roubaix/waybill/account/open";
        HttpUtils.postJsonBody(endURL, "", "", new ParsedCallback<OpenResponse>() {

            @Override
            public void onResult(int statusCode, OpenResponse response) {
                // A null response is dropped silently. On success, the page reloads so the waybill
                // section re-renders in its new state.
                if (response == null) {
                    return;
                }
                if (response.success) {
                    requestHomeData();
                } else {
                    ToastUtil.showActivityToast(getActivity(), response.errorMsg);
                }
            }

            @Override
            public void onRawResult(int statusCode, String response) {
            }
        });
    }

    /**
     * Not-opened and failed accounts get a confirm dialog whose right button posts the open
     * request. Ongoing accounts do nothing. Any other state, which in practice is opened,
     * navigates to detailUrl.
     */
    private void handleWaybillAction (HomeResponse.WaybillStatusInfo waybillInfo) {
        if (waybillInfo == null) {
            return;
        }
        if (waybillInfo.isNotOpened() || waybillInfo.isFailed()) {
            DialogUtil.showAlertDialogDefault(getActivity(), 0, "开通电子面单服务",
                    "您所在网点已支持示例电子面单服务，在开始揽件任务前，请先开通电子面单服务并保持余额充足", "", "申请开通", new CommonAlertDialog.ButtonListener() {
                @Override
                public void onRightClick(View view) {
                    openWaybillAccount();
                }
            });
        } else if (!waybillInfo.isOngoing()) {
            UrlRouter.getInstance().open(getActivity(), waybillInfo.detailUrl);
        }
    }

    private void showErrorState() {
        // Forcing the overlay fully opaque makes isBannerVisible return false while the error page
        // shows.
        updateSearchAlpha(scrollView.getScrollY(), 1f);
        errorLayout.setVisibility(View.VISIBLE);
        bannerView.setVisibility(View.GONE);
        waybillStatusLayout.setVisibility(View.GONE);
        waybillActionLayout.setVisibility(View.GONE);
        waybillInfoLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        perfectInfoLayout.setVisibility(View.GONE);
        // The print area stays visible even on error, so printer controls remain usable.
        printView.setVisibility(View.VISIBLE);
        // A failed load also counts as "home_page_available" for the start-up timing.
        AppStartMonitor.getInstance().markStart("home_page_available");
        hideTip();
    }

    // A negative alpha derives the overlay alpha from the scroll offset; otherwise it is applied as given.
    private void updateSearchAlpha(int scrollY, float alpha) {
        // Worked example at 3x density, where 80 dp is 240 px: scrollY 120 gives 120 / 240 = 0.5.
        // scrollY 500 is clamped to 240, giving 1.0. A negative scrollY is clamped to 0, giving 0.
        if (alpha < 0) {
            float scrollHeight = Math.min(Math.max(0, scrollY), ScreenUtil.dip2px(80));
            float buttonAlpha = scrollHeight / ScreenUtil.dip2px(80);
            titleBarOverlay.setAlpha(buttonAlpha);
        } else {
            // Explicit values outside 0..1 are ignored and leave the current alpha unchanged.
            if (alpha >= 0 && alpha <= 1) {
                titleBarOverlay.setAlpha(alpha);
            }
        }
    }

    private void adjustSearchHeight() {
        int statusBarHeight = ScreenUtil.getStatusBarHeight(getActivity());
        // Worked example at 3x density: a 150 px status bar minus 44 dp (132 px) gives dy = 18.
        // The search module grows by 18 px and the bar moves down 18 px. A status bar of 44 dp or
        // less leaves both unchanged.
        int dy = statusBarHeight - ScreenUtil.dip2px(44);
        if (dy > 0) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) searchModule.getLayoutParams();
            // Mutating the params object in place takes effect at the next layout pass. It runs in
            // initViews, before the first layout.
            lp.height += (dy);

            FrameLayout.LayoutParams searchBarLp = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
            searchBarLp.topMargin += dy;
            PLog.i("HomeFragment", "handleSearchHeight, dy: " + dy);
        }
    }

    private void adjustBannerHeight() {
        LinearLayout.LayoutParams bannerLp = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
        int bannerWidth = ScreenUtil.getFullScreenWidth(getActivity());
        int bannerHeight = bannerLp.height;
        // Worked example: a 1080 px full width gives content height (int)(1080 / 4.6) = 234. A 490
        // px banner under a 300 px search module leaves 190 < 234 visible, so the height becomes
        // 300 + 234 = 534.
        int bannerContentHeight = (int)(bannerWidth / 4.6);
        // getHeight returns 0 before the search module has been laid out. In that case 490 - 0 is
        // not below 234 and the height stays as computed.
        int searchModuleHeight = searchModule.getHeight();
        PLog.i("HomeFragment", "bannerWidth: " + bannerWidth + ", bannerHeight: " + bannerHeight
                + ", bannerContentHeight: " + bannerContentHeight
                + ", searchModuleHeight: " + searchModuleHeight);
        if (bannerHeight - searchModuleHeight < bannerContentHeight) {
                bannerLp.height = searchModuleHeight + bannerContentHeight;
                PLog.i("HomeFragment", "banner ori height: " + bannerHeight + ", banner fixed height: " + bannerLp.height);
        }

    }

    @Override
    public boolean isBannerVisible() {
        // The banner is treated as visible only while the fragment is shown and the overlay is not
        // fully opaque. That means a scroll offset under 80 dp and no error state.
        return !isHidden() && titleBarOverlay.getAlpha() < 1;
    }

    private void requestGrayCheck() {
        String requestHost = "/api/logistics_roubaix/kiana/mall/delivery/gray/check";

        // Posts an empty JSON map. Only a successful response with a non-null result updates the
        // account's mall gray flag. Other outcomes leave the stored flag as it was.
        HttpUtils.postJsonObject(requestHost, "requestMallGary", new HashMap<>(), new EntityCallback<GrayConfigResponse>() {
            @Override
            public void onSuccess(GrayConfigResponse entity) {
                super.onSuccess(entity);
                PLog.i("HomeFragment", "requestMallGary success: "
                        + entity.success + ", result:" + (entity.result == null ? "null" : entity.result.inGray));
                if (entity.success && entity.result != null) {
                    AppContext.getInstance().getAccountManager().setMallGray(entity.result.inGray);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PLog.i("HomeFragment", "onDestroy");
        // Releases the listeners that the print view registered, so they do not outlive the
        // fragment.
        printView.unregisterListeners();
    }

    @Override
    public String getPageSn() {
        // Returns the page identifier as a literal rather than reading the pageSn field.
        return "92946";
    }
}
