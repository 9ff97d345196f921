/*
 * Builds the home screen, which shows parcel counters, banners, entry points, an electronic
 * waybill panel and a list of paired Bluetooth printers. onCreateContentView subscribes to two
 * event names and calls initViews, which looks up views, wires click listeners, binds the printer
 * adapter and registers Bluetooth listeners. onResume and pull-to-refresh then call loadHomePage,
 * and bindHomeData applies its response. bindHomeData stores the waybill state in wayBillInfo and
 * the verification flag in VerifyUtils.authPass; later click handlers read both to open a page
 * directly or only after VerifyUtils.verify. Printer rows are rebuilt by refreshPrinterList on
 * events, bond changes and connect or disconnect callbacks, and the callbacks are posted to the
 * main handler first.
 */
package com.valdanor.deliver.home;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetor.android.common.util.ActivityToastUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.AbTest;
import com.valdanor.deliver.home.adapter.PrinterAdapter;
import com.valdanor.deliver.home.bean.HomeResponse;
import com.valdanor.deliver.home.bean.OpenResponse;
import com.valdanor.deliver.home.bean.WayBillInfo;
import com.valdanor.deliver.printer.enitiy.PrinterInfoResponse;
import com.valdanor.deliver.printer.listener.BondStateListener;
import com.valdanor.deliver.printer.listener.DeviceConnectListener;
import com.valdanor.deliver.printer.listener.DiscoveryListener;
import com.valdanor.deliver.printer.printer.BluetoothConnectManager;
import com.valdanor.deliver.printer.printer.PrinterInfo;
import com.valdanor.deliver.printer.printer.PrinterManager;
import com.valdanor.deliver.printer.view.PrinterItemDecoration;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.account.info.AccountStatus;
import com.valdanor.foundation.basekit.entity.DialogResponse;
import com.valdanor.foundation.basekit.http.ApiClient;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpCallback;
import com.valdanor.foundation.basekit.lang.UICallback;
import com.valdanor.foundation.basekit.lang.chain.CollectionUtil;
import com.valdanor.foundation.basekit.login.LoginManager;
import com.valdanor.foundation.basekit.navigation.Goto;
import com.valdanor.foundation.basekit.slider.BannerInfo;
import com.valdanor.foundation.basekit.slider.SliderBannerView;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.user.UserApi;
import com.valdanor.foundation.basekit.utils.NotificationUtils;
import com.valdanor.foundation.basekit.utils.VerificationHelper;
import com.valdanor.foundation.basekit.utils.VerifyUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.dialog.HomeCommonShowDialog;
import com.valdanor.foundation.uikit.dialog.HomeSignDialog;
import com.valdanor.foundation.uikit.utils.DialogUtils;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.thread.handler.ThreadUtils;
import com.valdanor.pinduoduo.basekit.util.CookieUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtils;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DeviceConnectListener so BluetoothConnectManager can report connects and disconnects.
 * initViews registers this fragment as the listener, and each callback posts its work to the main
 * handler before any view is touched.
 */
public class HomeFragment extends BaseFragment implements DeviceConnectListener {
    /**
     * 页面打点
     */
    private int pageSn = 92946;

    /**
     * Waybill state from the latest successful home response, replaced on each load. It stays null
     * until bindHomeData first runs, which is why onMiandanClick returns early on null.
     */
    private WayBillInfo wayBillInfo;

    /**
     * 待揽件，待取件，已取件
     */
    private TextView waitScanCountView, needTakeCountView, hasTakenCountView;

    /**
     * Tappable areas that open the home route with a package-tab payload; the counters they belong
     * to are the TextViews above.
     */
    private View needTakeView, hasTakenView;

    /**
     * Perfect-info prompt and dispatch module. bindHomeData shows or hides each one per response.
     */
    private View prefactInfoLayout, dispatchLayout;

    /**
     * Self-post station entry. It is visible only when the response carries selfPostInfo with
     * show_flag set, and its label is stationText.
     */
    View stationEnter;

    /**
     * 二维码入口
     */
    View qrcodeEnter;

    /**
     * 扫描揽件
     */
    private View scanContainer;

    /**
     * 站点
     */
    private TextView stationText;


    /**
     * Hidden when PrinterManager knows no printers; refreshPrinterList toggles its visibility and
     * feeds the adapter.
     */
    private RecyclerView printerList;

    /**
     * Shared PrinterManager instance. initViews binds the adapter to it and adds the discovery and
     * bond listeners.
     */
    private PrinterManager printerManager;
    private PrinterAdapter adapter;

    /**
     * 面单信息
     */
    private FrameLayout miandanInfo;
    /**
     * Shown only while the waybill service is not opened, with color and text from wayBillInfo's
     * text style; it is hidden once the service is opened.
     */
    private TextView miandanState;

    /**
     * 面单余额
     */
    private TextView amount;

    /**
     * Banner轮播
     */
    private SliderBannerView banner;

    /**
     * Dispatch badge holding the waiting schedule count, capped at the text 99+.
     */
    private TextView badge;
    /**
     * Normal balance label, shown instead of lowBalanceText when the waybill balance_content is
     * empty.
     */
    TextView balanceText;

    /**
     * 余额提示
     */
    TextView lowBalanceText;

    /**
     * 上下拉刷新组件
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last sign dialog kept by fetchHomeAlert when dialogFixEnabled is on. While it is showing and
     * not being removed, fetchHomeAlert sends no new alert request.
     */
    private HomeSignDialog signDialog;

    //首页可滑动最顶部
    NestedScrollView scrollView;

    //首页的顶部
    private View homeHead;
    /**
     * Read once from the A/B config with a default of true. It decides whether type 3 alerts are
     * kept in signDialog for the duplicate check in fetchHomeAlert.
     */
    private boolean dialogFixEnabled = AbTest.instance().isFlowControl("ab_dialog_fix_11600", true);
    /**
     * Set when the app goes to the background while this fragment is visible. The next onResume
     * skips fetchHomeAlert once and resets the flag.
     */
    private boolean skipAlertOnResume = false;

    /**
     * Notification prompt, visible in onResume only while system notifications are disabled.
     * Otherwise it is set INVISIBLE rather than GONE, so it keeps its layout space.
     */
    ConstraintLayout msgNoticeLayout;

    /**
     * Inflates the layout without attaching it to the parent, registers for the events handled in
     * onReceive, and wires everything in initViews before returning the root view.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home, viewGroup, false);

        List<String> eventList = new ArrayList<>();
        eventList.add("printer_connect");
        eventList.add("APP_FOREGROUND_CHANGED");
        // These names must match the case labels in onReceive; a name missing from this list never
        // reaches that switch.
        registerEvent(eventList);

        initViews(v);

        return v;
    }

    /**
     * printer_connect rebuilds the printer rows. APP_FOREGROUND_CHANGED reads the boolean state
     * from the payload; when it is false and the fragment is not hidden, skipAlertOnResume is set
     * so the next resume does not fetch a home alert.
     */
    @Override
    public void onReceive(Message2 message) {
        super.onReceive(message);
        PLog.i("HomeFragment", "Home onReceive:" + message.name);
        switch (message.name) {
            case "printer_connect":
                refreshPrinterList();
                break;
            case "APP_FOREGROUND_CHANGED":
                // optBoolean returns false when the state key is missing, so such a payload counts
                // as a move to the background.
                boolean state = CollectionUtil.of(message.payload).map(
                        object -> object.optBoolean("state")
                ).map(
                        b -> b
                ).get();
                // Only the background transition matters, and only while the fragment is visible.
                // A hidden fragment fetches its alert in onHiddenChanged when it is shown again.
                if (!state) {
                    if (!isHidden()) {
                        skipAlertOnResume = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on each content view creation. The order of steps matters: the adapter is set on the
     * RecyclerView before bindAdapter, the Bluetooth listeners are registered before the connect
     * attempt, and refreshLayout is assigned before any refreshAll can call stopRefreshing.
     */
    private void initViews(View v) {
        badge = v.findViewById(R.id.badge);
        stationEnter = v.findViewById(R.id.station_enter);
        scanContainer = v.findViewById(R.id.scan_container);
        qrcodeEnter = v.findViewById(R.id.qrcode_enter);
        prefactInfoLayout = v.findViewById(R.id.home_prefact_info_layout);
        balanceText = v.findViewById(R.id.balance_identify);
        lowBalanceText = v.findViewById(R.id.balance_low_identify);
        homeHead = v.findViewById(R.id.home_head);
        // The header becomes focusable here and focusable in touch mode further down, then
        // requests focus; scrollToTopAndFocus requests the same focus again after scrolling to the
        // top.
        homeHead.setFocusable(true);

        stationText = v.findViewById(R.id.station_text);

        banner = v.findViewById(R.id.banner);
        dispatchLayout = v.findViewById(R.id.dispatch_layout);

        needTakeView = v.findViewById(R.id.need_take);
        hasTakenView = v.findViewById(R.id.has_taken);

        // Both counter click handlers share this one Bundle. Each click overwrites
        // msg_go_package_tab_data before navigating, so only the payload of the current click is
        // sent.
        final Bundle tabBundle = new Bundle();
        tabBundle.putBoolean("msg_go_package_tab", true);

        // The JSON object is reused across clicks, and put replaces the scheme key, so every click
        // sends the same one-key payload {"scheme":"unfinished?task_status_field=1"}.
        final JSONObject needTakeJson = new JSONObject();
        needTakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    needTakeJson.put("scheme", "unfinished?task_status_field=1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                tabBundle.putString("msg_go_package_tab_data", needTakeJson.toString());
                Goto.get().build("home").with(tabBundle).go(getContext());
            }
        });

        final JSONObject hasTakenJson = new JSONObject();
        hasTakenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    hasTakenJson.put("scheme", "finished");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                tabBundle.putString("msg_go_package_tab_data", hasTakenJson.toString());
                Goto.get().build("home").with(tabBundle).go(getContext());
            }
        });

        homeHead.setFocusableInTouchMode(true);
        homeHead.requestFocus();

        msgNoticeLayout = v.findViewById(R.id.msg_notice_layout);
        // Opens the system notification settings. When the user comes back, onResume checks the
        // setting again and updates msgNoticeLayout.
        v.findViewById(R.id.to_open_notice).setOnClickListener(view -> openNoticePage(view));

        scrollView = v.findViewById(R.id.scroll);
        amount = v.findViewById(R.id.amount);

        printerList = v.findViewById(R.id.printer_list);

        /**
         * 面单
         */
        View.OnClickListener miandanClick = new View.OnClickListener() {
            // If authPass from the last home response is set, the waybill flow opens at once.
            // Otherwise VerifyUtils.verify runs with the value 20, and onMiandanClick runs only
            // from onVerified.
            @Override
            public void onClick(View view) {
                if (VerifyUtils.authPass) {
                    onMiandanClick();
                    return;
                }
                VerifyUtils.verify(20, new VerifyUtils.VerifyCallback() {
                    @Override
                    public void onVerified() {
                        onMiandanClick();
                    }
                }, getContext());
            }
        };

        // The same listener is set on the root, the ic_next arrow and the state label, so all
        // three behave the same.
        v.findViewById(R.id.miandan_root).setOnClickListener(miandanClick);

        /**
         * Banner
         */
        banner.setFragmentManager(getFragmentManager());

        /**
         * 打印机列表
         */
        printerList.setNestedScrollingEnabled(false);
        adapter = new PrinterAdapter(getActivity());
        printerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        printerList.setAdapter(adapter);
        printerList.addItemDecoration(new PrinterItemDecoration());

        printerManager = PrinterManager.getInstance();
        // Starts with the list hidden when no printer is known; refreshPrinterList shows it once
        // printers exist.
        if (printerManager.getPrinters().size() == 0) {
            printerList.setVisibility(View.GONE);
        }
        printerManager.bindAdapter(adapter);

        v.findViewById(R.id.add_printer).setOnClickListener(view -> openPrinterManager(view));

        v.findViewById(R.id.printer_setting).setOnClickListener(view -> onPrinterSettingClick(view));

        miandanState = v.findViewById(R.id.miandan_state);
        v.findViewById(R.id.ic_next).setOnClickListener(miandanClick);
        miandanState.setOnClickListener(miandanClick);

        waitScanCountView = v.findViewById(R.id.jrjd);
        needTakeCountView = v.findViewById(R.id.djd);
        hasTakenCountView = v.findViewById(R.id.yqj);

        miandanInfo = v.findViewById(R.id.view_miandan_info);

        printerManager.addDiscoveryListener(new DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(Context context, Intent intent) {
                PLog.i("HomeFragment", "onBluetoothStartDiscovery");
            }

            @Override
            public void onDiscoveryFinished(Context context, Intent intent) {
                PLog.i("HomeFragment", "onBluetoothFinishDiscovery");
            }
        });

        // Bond callbacks post to the main handler before refreshPrinterList touches the
        // RecyclerView and adapter. A state change and a removal lead to the same refresh.
        printerManager.addBondListener(new BondStateListener() {
            private void refreshAfterBondChange() {
                refreshPrinterList();
            }

            private void refreshAfterBondRemoved() {
                refreshPrinterList();
            }

            @Override
            public void onBondStateChanged(PrinterInfo printerInfo) {
                PLog.i("HomeFragment", "onBondDeviceStateChange");
                ThreadUtils.getMainHandler().post(this::refreshAfterBondChange);
            }

            @Override
            public void onBondRemoved(PrinterInfo printerInfo) {
                ThreadUtils.getMainHandler().post(this::refreshAfterBondRemoved);
            }
        });

        //register listener
        BluetoothConnectManager.getInstance().addConnectListener(HomeFragment.this);

        // Turns Bluetooth on when it is off, before the connect attempt below.
        if (!printerManager.isBluetoothEnabled()) {
            printerManager.enableBluetooth();
        }

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.layout_refresh);
        refreshLayout.setOnRefreshListener(() -> refreshAll());

        // The cast picks the BluetoothDevice overload of connect for a null argument.
        printerManager.connect((BluetoothDevice) null);

        // Runs at the end of every initViews, so each view creation may clear cookies, depending
        // on the A/B flag.
        cleanCookieIfNeeded();
    }

    private void openNoticePage(View view) {
        NotificationUtils.openNotificationSetting(getActivity());
    }

    /**
     * 打印机管理
     */
    private void openPrinterManager(View view) {
        Router.build("printer_manager").go(getActivity());
    }

    /**
     * 打印模版设置
     */
    private void onPrinterSettingClick(View view) {
        requestPrinterSettings();
    }

    /**
     * Pull-to-refresh handler. It starts the home request and rebuilds the printer rows, then
     * stops the spinner after a fixed 500 ms, whether or not the request has returned.
     */
    private void refreshAll() {
        loadHomePage();
        refreshPrinterList();

        ThreadUtils.getMainHandler().postDelayed(() -> {
            stopRefreshing();
        }, 500);
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Auto-scroll is stopped first on every call, so a banner hidden for empty data stops
     * scrolling too. Only the first item is checked: if it is null or its img_url is empty, the
     * whole banner is hidden even when later items are valid.
     */
    private void showBanners(List<BannerInfo> bannerInfoList) {
        if (banner == null) {
            return;
        }

        //先取消自动滚动
        banner.stopAutoScroll();

        if (bannerInfoList == null || bannerInfoList.size() == 0) {
            banner.setVisibility(View.GONE);
            return;
        }

        BannerInfo bannerInfo = bannerInfoList.get(0);

        if (bannerInfo != null && !TextUtils.isEmpty(bannerInfo.img_url)) {
            PLog.i("HomeFragment", "banner data valid, show banner");
        } else {
            banner.setVisibility(View.GONE);
            return;
        }

        //show banner
        banner.setVisibility(View.VISIBLE);

        // The height is the available width divided by 4.4. For example, a 1080 px display with
        // dip2px(32) giving 96 px leaves 984 px, and (int)(984 / 4.4) gives a height of 223 px.
        int displayWidth = ScreenUtils.getDisplayWidth(getActivity()) - ScreenUtils.dip2px(32);
        ((LinearLayout.LayoutParams) banner.getLayoutParams()).height = (int) (displayWidth / 4.4);
        banner.requestLayout();

        banner.setSlideItems(bannerInfoList);
    }

    /**
     * Reads the A/B flag with a default of true and clears the stored cookies through CookieUtils
     * when the flag is on.
     */
    private void cleanCookieIfNeeded() {
        boolean cleanCookieOnHomeFragment = AbTest.instance().isFlowControl("ab_clean_cookie_on_home_fragment_1100", true);
        if (cleanCookieOnHomeFragment) {
            PLog.i("HomeFragment", "LoginOut and clean cookie");
            CookieUtils.clearCookies();
        }
    }

    /**
     * 电子面单
     */
    private void onMiandanClick() {
        // Does nothing until the first home response has set wayBillInfo.
        if (wayBillInfo == null) {
            return;
        }
        // If the service is not opened, an alert offers to apply, and its confirm calls
        // requestOpenAccount. Otherwise the electronic face sheet page opens directly.
        if (wayBillInfo.isNotOpend()) {
            DialogUtils.showAlert(getActivity(), 0, "开通电子面单服务",
                    "您所在网点已支持优递电子面单服务，在开始揽件任务前，请先开通电子面单服务并保持余额充足", "",
                    "申请开通", new CommonAlertDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(View v) {
                            requestOpenAccount();
                        }
                    });
        } else {
            Router.build("electronic_face_sheet").go(getActivity());
        }
    }

    /**
     * 申请开通账号
     */
    private void requestOpenAccount() {
        // Sends the request with empty params. When success is true the home page reloads, so
        // wayBillInfo and the waybill panel show the opened account; when it is false, errorMsg is
        // shown as a toast. A null response or a failure changes nothing.
        ApiClient.requestWithParams("/api/logistics_roubaix/waybill/account/open", "", "", new HttpCallback<OpenResponse>() {
            @Override
            public void onSuccess(int code, OpenResponse response) {
                if (response == null) {
                    return;
                }

                if (response.success) {
                    loadHomePage();
                } else {
                    ToastUtil.show(getActivity(), response.errorMsg);
                }
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
    }

    /**
     * 打印模版设置
     */
    private void requestPrinterSettings() {
        // Fetches the print template info and passes response.data as the Serializable printerInfo
        // extra to the printer_setting page. A null or unsuccessful response opens nothing, and
        // failures are ignored.
        ApiClient.request("/api/logistics_roubaix/waybill/print/template/info", "", new HttpCallback<PrinterInfoResponse>() {
            @Override
            public void onSuccess(int code, PrinterInfoResponse response) {
                if (response == null || !response.success) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("printerInfo", response.data);
                Goto.get().build("printer_setting").with(bundle).go(getActivity());

            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
    }

    /**
     * Hide and show transitions do not pass through onResume, so becoming visible again scrolls to
     * the top, records a page view and fetches an alert here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            PLog.i("HomeFragment", "onHiddenChanged hidden=%s,scrolltotop", hidden);
            //回到顶部
            scrollView.scrollTo(0, 0);

            EventTracker.create().op("pv").append("page_sn", String.valueOf(pageSn)).track();
            fetchHomeAlert();
        }
    }

    /**
     * Records a page view and refreshes the printer rows only when Bluetooth is on. It reloads the
     * home data and fetches an alert unless a background event set skipAlertOnResume; in that case
     * it clears the flag, so only one resume is skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventTracker.create().op("pv").append("page_sn", String.valueOf(pageSn)).track();
        //refresh printer list
        if (printerManager.isBluetoothEnabled()) {
            refreshPrinterList();
        }

        loadHomePage();
        if (!skipAlertOnResume) {
            fetchHomeAlert();
        } else {
            skipAlertOnResume = false;
        }

        // While notifications are disabled, the notice is shown, and 500 ms later the view scrolls
        // to the top and the header takes focus again.
        if (!NotificationUtils.isNotificationEnabled()) {
            msgNoticeLayout.setVisibility(View.VISIBLE);
            ThreadUtils.getMainHandler().postDelayed(() -> scrollToTopAndFocus(), 500);
        } else {
            msgNoticeLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void scrollToTopAndFocus() {
        scrollView.scrollTo(0, 0);
        homeHead.requestFocus();
    }

    /**
     * Skips the request while the kept sign dialog is still showing and not being removed, so a
     * second sign dialog is not stacked on it. Otherwise it drops the reference and asks the
     * server for one alert. Types 1, 2 and 3 pick a common dialog, a plain alert or a sign dialog,
     * and other types show nothing. Any non-null data is still marked read with its alert_use.
     */
    private void fetchHomeAlert() {
        if (signDialog != null && signDialog.getDialog() != null && signDialog.getDialog().isShowing()
                && !signDialog.isRemoving()) {
            return;
        }
        signDialog = null;
        ApiClient.request("/api/logistics_roubaix/home/alert", null, new HttpCallback<DialogResponse>() {
            @Override
            public void onSuccess(int code, DialogResponse response) {
                if (response == null || response.data == null) {
                    return;
                }
                DialogResponse.DialogData dialogData = response.data;

                if (dialogData.alert_type == 1) {
                    // page_sn is set to the same value as pageSn before the dialog receives the
                    // data.
                    dialogData.page_sn = "92946";
                    final HomeCommonShowDialog dialog = new HomeCommonShowDialog();
                    // The jump button opens the verification flow only for unverified accounts
                    // whose jump_url is perfect_info_page.
                    if (!AccountStatus.isVerified()) {
                        if ("perfect_info_page".equals(dialogData.jump_url)) {
                            dialog.setOnJumpClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VerificationHelper.show(getContext(), getFragmentManager(), dialogData.page_sn, 0, null);
                                }
                            });
                        }
                    }
                    dialog.showDialog(getFragmentManager(), dialogData);
                } else if (dialogData.alert_type == 2) {
                    showAlertMessage(dialogData.content);
                } else if (dialogData.alert_type == 3) {
                    // Only this flagged path stores the dialog in signDialog, which the guard at
                    // the top of this method checks.
                    if (dialogFixEnabled) {
                        signDialog = new HomeSignDialog();
                        signDialog.setDialogData(dialogData);
                        signDialog.show(getFragmentManager(), null);
                    } else {
                        final HomeSignDialog dialog = new HomeSignDialog();
                        dialog.setDialogData(dialogData);
                        dialog.show(getFragmentManager(), null);
                    }
                }
                //mark read
                markAlertRead(dialogData.alert_use);
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
    }

    /**
     * Shows the content with an empty title and one acknowledge button; its confirm handler is
     * empty.
     */
    private void showAlertMessage(String msg) {
        DialogUtils.showAlert(getActivity(), 0, "", msg, "", "知道了", new CommonAlertDialog.OnConfirmListener() {
            @Override
            public void onConfirm(View v) {

            }
        });
    }


    /**
     * Sends a body like {"alert_use": 5} to the read endpoint. The response and any failure are
     * ignored.
     */
    private void markAlertRead(int alertUse) {
        JSONObject json = new JSONObject();
        try {
            json.put("alert_use", alertUse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.requestWithParams("/api/logistics_roubaix/alert/read", null, json.toString(), new HttpCallback<BaseHttpEntity>() {
            @Override
            public void onSuccess(int code, BaseHttpEntity response) {

            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
    }

    /**
     * Marks each printer by comparing its name with the connected device: a match gets state 1 and
     * every other printer gets state 3, as do all printers when nothing is connected. For example,
     * with printers A and B and A connected, A becomes 1 and B becomes 3. The list is then shown
     * and handed to the adapter, or hidden when empty. It touches views, so it must run on the
     * main thread.
     */
    private void refreshPrinterList() {
        CopyOnWriteArrayList<PrinterInfo> printerInfos = printerManager.getPrinters();

        for (PrinterInfo printerInfo : printerInfos) {
            if (printerInfo != null) {
                // The match is by name, not by address, so two printers with the same name as the
                // connected device would both get state 1.
                if (BluetoothConnectManager.getInstance().getConnectedDevice() != null &&
                        TextUtils.equals(printerInfo.getName(), BluetoothConnectManager.getInstance().getConnectedDevice().getName())) {
                    printerInfo.setState(1);
                } else {
                    printerInfo.setState(3);
                }
            }
        }

        if (printerInfos != null && printerInfos.size() > 0) {
            printerList.setVisibility(View.VISIBLE);
            adapter.setData(printerInfos);
        } else {
            printerList.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the home data with empty params. bindHomeData runs only when the response is
     * present and successful; a failure leaves the screen as it was.
     */
    private void loadHomePage() {
        ApiClient.request("/api/logistics_roubaix/home/page", "", new HttpCallback<HomeResponse>() {

            @Override
            public void onSuccess(int code, HomeResponse response) {
                if (response == null || !response.success) {
                    return;
                }
                bindHomeData(response.data);
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
    }

    /**
     * Applies one response to every home module. Each module is shown only when its section exists
     * and its show flag is set, and click listeners are attached again with the fresh data. It
     * also stores authPass in VerifyUtils and replaces wayBillInfo, which later clicks read.
     */
    private void bindHomeData(HomeResponse.HomeData data) {
        //二维码 入口
        if (data.delivery_code_info != null && data.delivery_code_info.show_flag) {
            qrcodeEnter.setVisibility(View.VISIBLE);
            // The listener captures this response's data, and it is replaced on each bind, so the
            // QR entry uses the latest delivery code info.
            qrcodeEnter.setOnClickListener(view -> onDeliveryCodeClick(data, view));
        } else {
            qrcodeEnter.setVisibility(View.GONE);
        }

        showBanners(data.getBannerInfo());

        HomeResponse.AcceptInfo acceptInfo = data.scanAcceptInfo;
        if (acceptInfo == null) {
            scanContainer.setVisibility(View.GONE);
        } else {
            if (acceptInfo.show_flag) {
                scanContainer.setVisibility(View.VISIBLE);
                scanContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("scan_in", 1);
                        Goto.get().openPage(getContext(), "qrcode_scanning", bundle);
                    }
                });
            } else {
                scanContainer.setVisibility(View.GONE);
            }
        }

        // Global flag that the waybill, QR and station click handlers read to skip verification.
        VerifyUtils.authPass = data.authPass;

        wayBillInfo = data.getWaybillInfo();
        UICallback.apply(waitScanCountView, x -> bindAcceptCount(data, x));
        UICallback.apply(needTakeCountView, x -> bindWaitTakeCount(data, x));
        UICallback.apply(hasTakenCountView, x -> bindTakeFinishCount(data, x));

        HomeResponse.PostFloatFrame postFloatFrame = data.getPostFloatFrame();

        // The perfect-info prompt needs both the frame's show_flag and the account-level entry
        // switch. Verified accounts open the perfect info page; other accounts open the
        // verification flow, which receives loadHomePage as its callback.
        if (postFloatFrame != null && postFloatFrame.show_flag && AccountStatus.isPerfectInfoEntryEnabled()) {
            prefactInfoLayout.setVisibility(View.VISIBLE);
            EventTracker.create().op("pv").append("page_sn", String.valueOf(pageSn)).append("page_el_sn", "5536397").track();
            if (AccountStatus.isVerified()) {
                prefactInfoLayout.setOnClickListener(view -> openPerfectInfoPage(view));

            } else {
                prefactInfoLayout.setOnClickListener(view -> openVerificationPage(view));
            }
        } else {
            prefactInfoLayout.setVisibility(View.GONE);
        }

        HomeResponse.ScheduleInfo scheduleInfo = data.getScheduleInfo();

        if (scheduleInfo != null && scheduleInfo.module_show_flag) {
            dispatchLayout.setOnClickListener(view -> openScheduleOrders(scheduleInfo, view));
            dispatchLayout.setVisibility(View.VISIBLE);
            if (scheduleInfo.wait_schedule_count > 0) {
                // Counts above 99 show as 99+ (150 shows 99+, 7 shows 7); a count of zero or less
                // hides the badge.
                String showTxt = scheduleInfo.wait_schedule_count > 99 ? "99+" : String.valueOf(scheduleInfo.wait_schedule_count);
                badge.setText(showTxt);
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        } else {
            dispatchLayout.setVisibility(View.GONE);
        }

        HomeResponse.SelfPostInfo selfPostInfo = data.getSelfPostInfo();
        if (selfPostInfo != null && selfPostInfo.show_flag) {
            stationEnter.setVisibility(View.VISIBLE);
            stationText.setText(selfPostInfo.name);
            stationEnter.setOnClickListener(view1 -> onSelfPostClick(selfPostInfo, view1));
        } else {
            stationEnter.setVisibility(View.GONE);
        }
        //面单
        if (wayBillInfo.isOpend()) {
            // Opened account: the state label is hidden and the balance frame and amount are
            // shown. A non-empty balance_content replaces the normal balance label with the
            // low-balance text.
            UICallback.apply(miandanState, x -> hideView(x));
            //set waybill balance
            UICallback.apply(miandanInfo, x -> showFrame(x));

            UICallback.apply(amount, x -> setWaybillBalance(x));

            if (!TextUtils.isEmpty(wayBillInfo.balance_content)) {
                balanceText.setVisibility(View.GONE);
                lowBalanceText.setVisibility(View.VISIBLE);
                lowBalanceText.setText(wayBillInfo.balance_content);
            } else {
                balanceText.setVisibility(View.VISIBLE);
                lowBalanceText.setVisibility(View.GONE);
            }
        } else {
            //set open account info
            UICallback.apply(miandanInfo, x -> hideFrame(x));

            // Not opened: the balance frame is hidden, and the state label takes its color and
            // text from getTextStyle. Color.parseColor accepts forms such as #RRGGBB and throws
            // IllegalArgumentException for strings it cannot parse.
            UICallback.apply(miandanState, x -> setBalanceColor(x));

            UICallback.apply(miandanState, x -> setBalanceText(x));
        }
    }

    /**
     * Uses the same gate as the waybill click, with the value 60: it opens directly when authPass
     * is set, otherwise only after onVerified.
     */
    private void onDeliveryCodeClick(HomeResponse.HomeData data, View view) {
        if (VerifyUtils.authPass) {
            openDeliveryCode(data);
            return;
        }
        VerifyUtils.verify(60, new VerifyUtils.VerifyCallback() {
            @Override
            public void onVerified() {
                openDeliveryCode(data);
            }
        }, getContext());
    }

    /**
     * These static helpers take the TextView so that UICallback.apply can pass the view in. Each
     * one shows a single count from getOrderInfo.
     */
    private static void bindAcceptCount(HomeResponse.HomeData data, TextView counter) {
        counter.setText(String.valueOf(data.getOrderInfo().accept_count));
    }

    private static void bindWaitTakeCount(HomeResponse.HomeData data, TextView counter) {
        counter.setText(String.valueOf(data.getOrderInfo().wait_take_count));
    }

    private static void bindTakeFinishCount(HomeResponse.HomeData data, TextView counter) {
        counter.setText(String.valueOf(data.getOrderInfo().take_finish_count));
    }

    /**
     * Routes with from=0 from this fragment and logs a click with the same element id as the
     * prompt's page view in bindHomeData.
     */
    private void openPerfectInfoPage(View view) {
        Bundle b = new Bundle();
        int from = 0;
        b.putInt("from", from);
        Router.build("perfect_info_page").with(b).go(this);
        EventTracker.create().op("click").append("page_sn", String.valueOf(pageSn)).append("page_el_sn", "5536397").track();
    }

    /**
     * Passes pageSn as text and loadHomePage as the callback, so that finishing verification can
     * reload the home modules.
     */
    private void openVerificationPage(View view) {
        VerificationHelper.show(getContext(), getFragmentManager(), String.valueOf(pageSn), 0, () -> loadHomePage());
    }

    /**
     * Passes two values to the schedule order page: whether the all-orders tab is shown and the
     * waiting schedule count.
     */
    private void openScheduleOrders(HomeResponse.ScheduleInfo scheduleInfo, View view) {
        Bundle b = new Bundle();
        b.putBoolean("show_all_order", scheduleInfo.all_order_tab_show_flag);
        b.putInt("schedule_count", scheduleInfo.wait_schedule_count);
        Goto.get().build("schedule_order").with(b).go(getActivity());
    }

    /**
     * Uses the same gate with the value 40 before opening selfPostInfo.jump_url.
     */
    private void onSelfPostClick(HomeResponse.SelfPostInfo selfPostInfo, View view1) {
        if (VerifyUtils.authPass) {
            Goto.get().openUrl(getActivity(), selfPostInfo.jump_url);
            return;
        }
        VerifyUtils.verify(40, new VerifyUtils.VerifyCallback() {
            @Override
            public void onVerified() {
                Goto.get().openUrl(getActivity(), selfPostInfo.jump_url);
            }
        }, getContext());
    }

    /**
     * Each of these small helpers does one view action, so UICallback.apply can run it on a single
     * view.
     */
    private static void hideView(TextView miandanState) {
        miandanState.setVisibility(View.GONE);
    }

    private static void showFrame(FrameLayout miandanInfo) {
        miandanInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the balance of whatever wayBillInfo holds when this runs.
     */
    private void setWaybillBalance(TextView amount) {
        amount.setText(String.valueOf(wayBillInfo.waybill_balance));
    }

    private static void hideFrame(FrameLayout miandanInfo) {
        miandanInfo.setVisibility(View.GONE);
    }

    private void setBalanceColor(TextView miandanState) {
        miandanState.setTextColor(Color.parseColor(wayBillInfo.getTextStyle().color));
    }

    private void setBalanceText(TextView miandanState) {
        miandanState.setText(wayBillInfo.getTextStyle().text);
    }

    /**
     * 二维码入口跳转
     */
    private void openDeliveryCode(final HomeResponse.HomeData data) {
        // Checks the delivery code for the biz type first. On success it opens delivery_code_url
        // and logs a click tagged with the user's role, "0" for an admin and "1" otherwise; on
        // failure it shows the server message as a toast.
        UserApi.checkDeliveryCode(data.delivery_code_info.delivery_biz_type, new HttpCallback<BaseHttpEntity>() {
            @Override
            public void onSuccess(int code, BaseHttpEntity response) {
                Goto.get().openUrl(getActivity(), data.delivery_code_info.delivery_code_url);
                EventTracker.create().op("click").append("page_sn", "92946").append("page_el_sn", "5835446").append("personnel_role", LoginManager.getInstance().getUserInfo().isAdmin() ? "0" : "1").track();
            }

            @Override
            public void onFailure(int code, String message) {
                ActivityToastUtils.showToast(getActivity(), message);
            }

        });
    }

    /**
     * The connect and disconnect refreshes are separate methods but both just call
     * refreshPrinterList.
     */
    private void refreshOnDeviceConnected() {
        refreshPrinterList();
    }

    /**
     * Bluetooth callbacks may arrive off the main thread, so the refresh is posted to the main
     * handler.
     */
    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        ThreadUtils.getMainHandler().post(() -> refreshOnDeviceConnected());
    }

    private void refreshOnDeviceDisconnected() {
        refreshPrinterList();
    }

    /**
     * A failed connection leaves the printer rows unchanged.
     */
    @Override
    public void onDeviceConnectFailed(final BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        ThreadUtils.getMainHandler().post(() -> refreshOnDeviceDisconnected());
    }
}
