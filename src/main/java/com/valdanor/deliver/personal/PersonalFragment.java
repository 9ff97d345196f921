/*
 * Builds and refreshes a personal-center screen with user identity, wallet amounts, entry rows and
 * a two-column shopping-guide grid. After the layout is inflated, initViews binds the views and
 * sends clicks to onClick or to small lambdas. Whenever the fragment resumes or becomes unhidden,
 * refreshData starts two independent requests, for wallet and shopping data and for user info,
 * whose callbacks set visibility and text and keep parts of each response in fields. Later clicks
 * read those fields (walletInfo, alertInfo, smsInfo, deliveryCodeInfo, logoutUrl) to choose a
 * destination. A click that comes before the matching response finds null and either does nothing
 * or shows a toast.
 */
package com.valdanor.deliver.personal;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.deliver.personal.adapter.GoodsGuideAdapter;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.config.ConfigManager;
import com.valdanor.foundation.basekit.http.HttpCallback;
import com.valdanor.foundation.basekit.http.HttpClient;
import com.valdanor.foundation.basekit.http.ResponseCallback;
import com.valdanor.foundation.basekit.page.PageOpener;
import com.valdanor.foundation.basekit.station.state.StationState;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.user.UserInfoFetcher;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.foundation.basekit.utils.AuthChecker;
import com.valdanor.foundation.basekit.utils.StationGuideUtils;
import com.valdanor.foundation.basekit.utils.UiUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.DialogUtils;
import com.valdanor.pinduoduo.aop_defensor.DefensorUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.pinduoduo.util.ColorUtils;
import com.valdanor.router.Router;

import java.util.List;

public class PersonalFragment extends BaseFragment implements View.OnClickListener {

    private TextView hintText;
    private View hintContainer;
    private ImageView qrCodeView;
    private TextView smsStatusText;
    private ConstraintLayout smsLayout;
    private View toWalletView;
    private View contactUsText;
    private TextView balanceAmountText;
    private TextView earningAmountText;
    private TextView withdrawAmountText;
    private TextView companyText;

    private TextView nameText;
    private ImageView nameRightArrow;

    /**
     * 设置
     */
    private ImageView settingRightArrow;

    /**
     * 反馈
     */
    private ImageView feedbackRightArrow;

    private ConstraintLayout honestWorkLayout;

    private ImageView honestWorkRightArrow;

    /**
     * 门店状态
     */
    View stationStatusView;
    /**
     * 门店信息
     */
    View stationInfoView;
    private View walletView;
    /**
     * Last wallet info taken from a response that carried one; resetWalletAmounts falls back to it
     * and the wallet click reads its jumpUrl.
     */
    private WalletAndShoppingInfoResponse.WalletInfo walletInfo;
    /**
     * 配送码跳转 URL
     */
    private String deliveryCodeUrl;
    /**
     * 退出登录 URL
     */
    private String logoutUrl;
    /**
     * Set only when a wallet response has alertInfo with show true; the honest-work click opens
     * its dialog only while this is non-null.
     */
    private WalletAndShoppingInfoResponse.AlertInfo alertInfo;
    /**
     * Replaced on every user-info response whose data is present, even with null; openSmsAccount
     * reads it to choose between opening a page and showing a toast.
     */
    UserInfoResponse.SmsInfo smsInfo;
    /**
     * Stored whether or not show_flag is set, so the personal-info page always gets the latest url
     * and flag.
     */
    UserInfoResponse.DeliveryCodeInfo deliveryCodeInfo;
    private View courseView;
    /**
     * 导购位列表
     */
    private RecyclerView navBuyList;
    /**
     * 导购适配器
     */
    private GoodsGuideAdapter goodsGuideAdapter;


    private TextView shoppingGuideTitle;

    private TextView shoppingGuideSubTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("PersonalFragment", "PersonalFragment onCreateView:");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * BaseFragment places the returned view as the content, and initViews runs here so that every
     * field below is bound before onResume starts loading.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_center, container, false);
        initViews(view);
        return view;
    }


    /**
     * The refresh starts before super.onResume, so the requests are already running when the base
     * class resumes.
     */
    @Override
    public void onResume() {
        Log.i("PersonalFragment", "PersonalFragment onResume: ");
        refreshData();
        super.onResume();
    }


    /**
     * Looks up every view, wires the click targets and sets up the shopping-guide grid; the load
     * callbacks dereference these fields without null checks, so it must finish before
     * refreshData.
     */
    private void initViews(View view) {
        smsLayout = view.findViewById(R.id.pc_sms);
        smsStatusText = view.findViewById(R.id.pc_sms_status);
        qrCodeView = view.findViewById(R.id.qrcode);
        stationStatusView = view.findViewById(R.id.pc_station_status);
        stationInfoView = view.findViewById(R.id.pc_station_info);
        stationInfoView.setOnClickListener(this);
        nameRightArrow = view.findViewById(R.id.pc_name_right_arrow);
        settingRightArrow = view.findViewById(R.id.pc_setting_right_arrow);
        honestWorkRightArrow = view.findViewById(R.id.honest_work_right_arrow);
        feedbackRightArrow = view.findViewById(R.id.pc_feedback_right_arrow);
        nameText = view.findViewById(R.id.pc_name);
        companyText = view.findViewById(R.id.pc_company);
        balanceAmountText = view.findViewById(R.id.balance_amount);
        earningAmountText = view.findViewById(R.id.earning_amount);
        withdrawAmountText = view.findViewById(R.id.withdraw_amount);
        toWalletView = view.findViewById(R.id.v_to_wallet);
        courseView = view.findViewById(R.id.course);
        hintContainer = view.findViewById(R.id.hint_container);
        hintText = view.findViewById(R.id.hint);
        walletView = view.findViewById(R.id.pc_wallet);
        walletView.setOnClickListener(this);
        // The setting and feedback rows are not kept in fields; their ids are matched in onClick
        // alongside the arrow ids.
        view.findViewById(R.id.pc_setting).setOnClickListener(this);
        honestWorkLayout = view.findViewById(R.id.honest_work);
        honestWorkLayout.setOnClickListener(this);
        view.findViewById(R.id.pc_feedback).setOnClickListener(this);
        nameText.setOnClickListener(this);
        nameRightArrow.setOnClickListener(this);
        feedbackRightArrow.setOnClickListener(this);
        honestWorkRightArrow.setOnClickListener(this);
        settingRightArrow.setOnClickListener(this);
        toWalletView.setOnClickListener(this);
        qrCodeView.setOnClickListener(this);
        // Lets the three wallet amount texts shrink uniformly so that long figures fit in their
        // fixed boxes.
        setupAutoSize(balanceAmountText);
        setupAutoSize(withdrawAmountText);
        setupAutoSize(earningAmountText);
        contactUsText = view.findViewById(R.id.contact_us_text);
        // The SMS row uses its own handler, not onClick, because it may have to wait for
        // authorization first.
        smsLayout.setOnClickListener(v -> onSmsClick(v));
        goodsGuideAdapter = new GoodsGuideAdapter();
        navBuyList = view.findViewById(R.id.rv_nav_buy_list);
        // Two spans per row; with GoodsGuideAdapter items taking one span each, the adapter
        // position alone decides the column.
        navBuyList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        navBuyList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                //对item的position做判断当前位置是否能被2整除
                if (parent.getChildAdapterPosition(view) % 2 == 0) {//左列：右侧留间距
                    outRect.right = ScreenUtil.dip2px(3.5f);
                } else {//右列：左侧留间距
                    outRect.left = ScreenUtil.dip2px(3.5f);
                }
                // Every item, including the first row, gets an 8dp top gap.
                outRect.top = ScreenUtil.dip2px(8);
            }
        });
        navBuyList.setAdapter(goodsGuideAdapter);
        // The grid sits inside the page's nested scroll view, so it neither takes focus nor
        // scrolls on its own and moves with the page.
        navBuyList.setFocusable(false);
        navBuyList.setNestedScrollingEnabled(false);

        shoppingGuideTitle = view.findViewById(R.id.tv_shopping_guide_title);
        shoppingGuideSubTitle = view.findViewById(R.id.tv_shopping_guide_sub_title);

    }

    /**
     * When AuthChecker.authorized is already set, the page opens at once; otherwise the same open
     * step runs from the onAuthorized callback handed to AuthChecker.check.
     */
    private void onSmsClick(View v) {
        if (AuthChecker.authorized) {
            openSmsAccount();
        } else {
            AuthChecker.check(30, new AuthChecker.Callback() {
                @Override
                public void onAuthorized() {
                    openSmsAccount();
                }
            }, getContext());
        }
    }

    /**
     * With smsInfo present, a sms_status other than 4 opens sms_account_url and 4 shows a toast;
     * with no smsInfo a different toast is shown.
     */
    private void openSmsAccount() {
        if (smsInfo != null) {
            if (smsInfo.sms_status != 4) {
                PageOpener.getInstance().open(getActivity(),smsInfo.sms_account_url);
            }
            else {
                ToastUtil.show(getActivity(), "暂无权限");
            }
        }
        else {
            ToastUtil.show(getActivity(), "暂时无法开通");
        }
    }


    /**
     * Fragments shown and hidden by a host do not get onResume again, so becoming visible here
     * triggers the same refresh as onResume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("PersonalFragment", "PersonalFragment onHiddenChanged hidden = " + hidden);
        if (!hidden) {
            refreshData();
        }
    }

    /**
     * The two loads are started back to back and their callbacks may run in either order; each one
     * only touches its own views and fields.
     */
    private void refreshData() {
        loadWalletInfo();
        loadUserInfo();
    }


    private void loadUserInfo() {
        UserInfoFetcher.fetch(new HttpCallback<UserInfoResponse>() {
            @Override
            public void onResponse(int httpCode, UserInfoResponse response) {
                // A null response, a response with success false or a nonzero errorCode all clear
                // the name and company and show the same toast; the other rows keep their previous
                // state.
                if (response == null) {
                    DefensorUtils.setText(nameText, "");
                    DefensorUtils.setText(companyText, "");
                    ToastUtil.show(getActivity(), "获取用户信息失败");
                    return;
                }
                if (!response.success || response.errorCode != 0) {
                    DefensorUtils.setText(nameText, "");
                    DefensorUtils.setText(companyText, "");
                    ToastUtil.show(getActivity(), "获取用户信息失败");
                    return;
                }
                UserInfoResponse.UserData data = response.data;
                // Null data only clears the texts, and control still reaches the contact-us block
                // below, which then takes its null branch.
                if (data == null) {
                    DefensorUtils.setText(nameText, "");
                    DefensorUtils.setText(companyText, "");
                } else {
                    UserInfoResponse.CourseModuleInfo courseInfo = data.courseModuleInfo;
                    // A missing course module hides the entry; if present the view is made visible
                    // first and hidden again when showFlag is false, and the click listener is
                    // attached either way.
                    if (courseInfo == null) {
                        DefensorUtils.setVisibility(courseView, View.GONE);
                    } else {
                        DefensorUtils.setVisibility(courseView, View.VISIBLE);
                        if (!courseInfo.showFlag) {
                            DefensorUtils.setVisibility(courseView, View.GONE);
                        }
                        courseView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Debounce.isRapidClick()) {
                                    return;
                                }
                                PageOpener.getInstance().open(getActivity(),courseInfo.linkUrl);
                            }
                        });
                    }
                    // Kept for the settings page, which receives it in the bundle built in
                    // onClick.
                    logoutUrl = data.logoutUrl;

                    // The station row needs both the config switch and StationState's entry
                    // switch; when shown, the status marker is hidden once the station info has
                    // been checked.
                    if (ConfigManager.getInstance().getConfig().isStationEnabled() && StationState.isEntryEnabled()) {
                        DefensorUtils.setVisibility(stationInfoView, View.VISIBLE);
                        if (StationState.isInfoChecked()) {
                            DefensorUtils.setVisibility(stationStatusView, View.GONE);
                        } else {
                            DefensorUtils.setVisibility(stationStatusView, View.VISIBLE);
                        }
                    } else {
                        DefensorUtils.setVisibility(stationInfoView, View.GONE);
                    }

                    // The QR icon is shown only if show_flag is true; deliveryCodeUrl is updated
                    // only in that branch.
                    deliveryCodeInfo = response.data.deliveryCodeInfo;
                    if (response.data.deliveryCodeInfo == null || !response.data.deliveryCodeInfo.show_flag) {
                        DefensorUtils.setVisibility(qrCodeView, View.GONE);
                    } else {
                        deliveryCodeUrl = response.data.deliveryCodeInfo.delivery_code_url;
                        DefensorUtils.setVisibility(qrCodeView, View.VISIBLE);
                    }
                    // The name defaults to the empty string when either empInfo or empName is
                    // missing, and the same value is used for sizing below.
                    String empName = "";
                    if (data.empInfo != null && data.empInfo.empName != null) {
                        empName = data.empInfo.empName;
                    }
                    DefensorUtils.setText(nameText, empName);
                    DefensorUtils.setText(companyText, data.companyInfo != null ? data.companyInfo.name : "");

                    // Fits the name text size to empName, passing 36 and a 200dp limit converted
                    // to pixels by ScreenUtil.dip2px.
                    UiUtils.fitTextSize(36, nameText, empName, ScreenUtil.dip2px(200));

                    // The entrance depends on show_sms_entrance only; the status label below is
                    // decided by sms_status whatever the entrance's visibility.
                    smsInfo = data.smsInfo;
                    if (smsInfo != null && smsInfo.show_sms_entrance) {
                        smsLayout.setVisibility(View.VISIBLE);
                    } else {
                        smsLayout.setVisibility(View.GONE);
                    }

                    // Status 2 shows an orange label and status 3 a red label, each with its own
                    // text; any other status hides the label. With null smsInfo the label stays as
                    // before.
                    if (smsInfo != null) {
                        if (smsInfo.sms_status == 2) {
                            smsStatusText.setVisibility(View.VISIBLE);
                            DefensorUtils.setText(smsStatusText, "待开通");
                            // ColorUtils is given 0 as the fallback if the color resource cannot
                            // be resolved.
                            smsStatusText.setTextColor(ColorUtils.getColorOrDefault(R.color.color_FD7D02, 0));
                        } else if (smsInfo.sms_status == 3) {
                            smsStatusText.setVisibility(View.VISIBLE);
                            DefensorUtils.setText(smsStatusText, "余额不足");
                            smsStatusText.setTextColor(ColorUtils.getColorOrDefault(R.color.color_E53B43, 0));
                        } else {
                            smsStatusText.setVisibility(View.GONE);
                        }
                    }
                }

                // Runs for null data too; a missing contact info keeps the contact text visible
                // without attaching a listener in this pass, and show false hides it.
                final UserInfoResponse.UserData.ContactInfo mailInfo = data != null ? data.contactInfo : null;
                if (mailInfo == null) {
                    DefensorUtils.setVisibility(contactUsText, View.VISIBLE);
                } else if (mailInfo.show) {
                    DefensorUtils.setVisibility(contactUsText, View.VISIBLE);
                    contactUsText.setOnClickListener(v -> showMailDialog(mailInfo, v));
                } else {
                    DefensorUtils.setVisibility(contactUsText, View.GONE);
                }
            }

            // The dialog body shows the email; the right button copies that same address to the
            // clipboard and confirms with a toast, and the left button only closes.
            private void showMailDialog(final UserInfoResponse.UserData.ContactInfo mailInfo, View v) {
                DialogUtils.showAlert(getActivity(), 0, "客服邮箱", "您可将咨询的问题发送到以下邮箱： " + mailInfo.email, "关闭", "复制邮箱地址", new CommonAlertDialog.OnButtonClickListener() {
                    @Override
                    public void onRightClick(View view) {
                        UiUtils.copyToClipboard(mailInfo.email, getActivity());
                        ToastUtil.show(getActivity(), "已复制邮箱地址");
                    }
                });
            }

            // A transport failure shows a placeholder text in both name and company, unlike the
            // empty strings set on a bad response.
            @Override
            public void onFailure(int httpErrorCode, String errorMsg) {
                DefensorUtils.setText(nameText, "未设置");
                DefensorUtils.setText(companyText, "未设置");
                ToastUtil.show(getActivity(), "获取用户信息失败");
            }
        });
    }

    /**
     * ResponseCallback is bound to the activity through requireActivity, which throws if the
     * fragment is not attached when the refresh starts.
     */
    private void loadWalletInfo() {
        HttpClient.request("/api/logistics_roubaix/user/center/details", null, new ResponseCallback<WalletAndShoppingInfoResponse>(requireActivity()) {
            @Override
            public void onSuccess(WalletAndShoppingInfoResponse walletAndShoppingInfoResponse) {
                // The base handler runs first; its side effects are not visible here.
                super.onSuccess(walletAndShoppingInfoResponse);
                WalletAndShoppingInfoResponse.Data data = walletAndShoppingInfoResponse.data;
                // A response without data shows the network-error toast, restores the amounts and
                // skips the alert, hint, wallet and shopping-guide sections.
                if (data == null) {
                    ToastUtil.show(getActivity(), getResources().getString(R.string.net_error_toast));
                    resetWalletAmounts();
                    return;
                }

                // Without alertInfo, honestWorkLayout keeps whatever visibility it had; with show
                // false it is hidden but the alertInfo field is not cleared.
                if (data.alertInfo != null) {
                    if (data.alertInfo.show) {
                        alertInfo = data.alertInfo;
                        honestWorkLayout.setVisibility(View.VISIBLE);
                    } else {
                        honestWorkLayout.setVisibility(View.GONE);
                    }
                }

                // The hint strip is shown only when stripeInfo exists with show true; its click is
                // debounced and opens jumpUrl only when that url is not empty.
                final WalletAndShoppingInfoResponse.Data.StripeInfo stripeInfo = data.stripeInfo;
                if (stripeInfo == null) {
                    DefensorUtils.setVisibility(hintContainer, View.GONE);
                } else if (stripeInfo.show) {
                    DefensorUtils.setVisibility(hintContainer, View.VISIBLE);
                    hintContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Debounce.isRapidClick()) {
                                return;
                            }
                            if (!TextUtils.isEmpty(stripeInfo.jumpUrl)) {
                                PageOpener.getInstance().open(PersonalFragment.this.getContext(),stripeInfo.jumpUrl);
                            }
                        }
                    });
                    DefensorUtils.setText(hintText, stripeInfo.text);

                } else {
                    DefensorUtils.setVisibility(hintContainer, View.GONE);
                }


                // A missing wallet block restores the amounts and returns, so the shopping-guide
                // grid below is also left as it was.
                WalletAndShoppingInfoResponse.WalletInfo walletInfo = data.walletInfo;
                if (walletInfo == null) {
                    resetWalletAmounts();
                    return;
                }

                // Visibility of the wallet card is taken from showFlag, but the amounts are filled
                // and cached even when the card is hidden.
                if (walletInfo.showFlag) {
                    DefensorUtils.setVisibility(walletView, View.VISIBLE);
                } else {
                    DefensorUtils.setVisibility(walletView, View.GONE);
                }

                DefensorUtils.setText(balanceAmountText, walletInfo.totalBalance);
                DefensorUtils.setText(earningAmountText, walletInfo.todayIncome);
                DefensorUtils.setText(withdrawAmountText, walletInfo.availableBalance);
                // The local variable shadows the field, so the qualified name is needed to cache
                // it.
                PersonalFragment.this.walletInfo = walletInfo;

                List<WalletAndShoppingInfoResponse.GoodsGuideInfo> goodsGuideInfoList = data.goodsGuideInfoList;
                // The grid and both titles appear only for a non-empty list with the AB switch on
                // (true is passed as the second argument); otherwise all three are hidden and the
                // adapter keeps its old data.
                if (goodsGuideInfoList != null && DefensorUtils.size(goodsGuideInfoList) > 0 && AbTest.isOn("ab_is_nav_buy_open_13300", true)) {
                    shoppingGuideTitle.setVisibility(View.VISIBLE);
                    shoppingGuideSubTitle.setVisibility(View.VISIBLE);
                    navBuyList.setVisibility(View.VISIBLE);
                    goodsGuideAdapter.setData(goodsGuideInfoList);
                } else {
                    shoppingGuideTitle.setVisibility(View.GONE);
                    shoppingGuideSubTitle.setVisibility(View.GONE);
                    navBuyList.setVisibility(View.GONE);
                }
            }

            // Failure and error both call the base handler, show the same toast and fall back to
            // the cached amounts.
            @Override
            public void onFailure(WalletAndShoppingInfoResponse walletAndShoppingInfoResponse) {
                super.onFailure(walletAndShoppingInfoResponse);
                ToastUtil.show(getActivity(), "获取钱包信息失败");
                resetWalletAmounts();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.show(getActivity(), "获取钱包信息失败");
                resetWalletAmounts();
            }
        });
    }

    /**
     * Falls back to the last cached amounts, or "0.00" when no wallet info has ever been stored;
     * for example, a cached totalBalance "12.30" is shown again after a later failed load.
     */
    private void resetWalletAmounts() {
        if (walletInfo == null) {
            DefensorUtils.setText(balanceAmountText, "0.00");
            DefensorUtils.setText(earningAmountText, "0.00");
            DefensorUtils.setText(withdrawAmountText, "0.00");
        } else {
            DefensorUtils.setText(balanceAmountText, walletInfo.totalBalance);
            DefensorUtils.setText(earningAmountText, walletInfo.todayIncome);
            DefensorUtils.setText(withdrawAmountText, walletInfo.availableBalance);
        }
    }


    /**
     * Shared handler for every click target registered in initViews; a rapid repeat click is
     * dropped before any branch runs, and ids that match no branch do nothing.
     */
    @Override
    public void onClick(View v) {
        if (Debounce.isRapidClick()) {
            return;
        }
        Bundle bundle = new Bundle();
        // Name, its arrow and the QR icon all open the personal-info page; the delivery-code url
        // and flag are added only once deliveryCodeInfo has been stored.
        if (v.getId() == R.id.pc_name_right_arrow || v.getId() == R.id.qrcode || v.getId() == R.id.pc_name) {

            if (deliveryCodeInfo != null) {
                bundle.putString("code_url", deliveryCodeInfo.delivery_code_url);
                bundle.putBoolean("show_flag", deliveryCodeInfo.show_flag);
            }

            Router.build("personal_info_activity")
                    .with(bundle)
                    .go(this);
        } else if (v.getId() == R.id.v_to_wallet || v.getId() == R.id.pc_wallet) {
            // With no cached wallet info or an empty jumpUrl the click does nothing; otherwise it
            // opens at once when authorized, or from the onAuthorized callback of
            // AuthChecker.check.
            if (walletInfo == null || TextUtils.isEmpty(walletInfo.jumpUrl)) {
                return;
            }

            if (AuthChecker.authorized) {
                PageOpener.getInstance().open(getActivity(),walletInfo.jumpUrl);
            } else {
                AuthChecker.check(10, new AuthChecker.Callback() {
                    @Override
                    public void onAuthorized() {
                        PageOpener.getInstance().open(getActivity(),walletInfo.jumpUrl);
                    }
                }, getContext());
            }
        } else if (v.getId() == R.id.pc_feedback_right_arrow || v.getId() == R.id.pc_feedback) {
            Router.build("feedback_activity")
                    .go(this);
        } else if (v.getId() == R.id.pc_setting_right_arrow || v.getId() == R.id.pc_setting) {
            // logoutUrl may still be null if no user info with data has arrived yet.
            bundle.putString("logout_url", logoutUrl);
            Router.build("settings_activity")
                    .with(bundle)
                    .go(this);
        } else if ((v.getId() == R.id.honest_work_right_arrow || v.getId() == R.id.honest_work) && getActivity() != null) {
            if (alertInfo != null) {
                // The right button first runs the interface's default onRightClick, then opens
                // alertInfo.jumpUrl; the 2 and 5000 arguments go to DialogUtils unchanged.
                DialogUtils.showCountdownAlert(getActivity(), 0, alertInfo.title, alertInfo.content, "取消", "去举报", 2, new CommonAlertDialog.OnButtonClickListener() {
                    @Override
                    public void onRightClick(View view) {
                        CommonAlertDialog.OnButtonClickListener.super.onRightClick(view);
                        PageOpener.getInstance().open(getContext(),alertInfo.jumpUrl);
                    }
                }, 5000);
            }
        } else if (v.getId() == R.id.pc_station_info) {
            // Checked info opens the view page; otherwise an info page that can still be completed
            // opens with from set to 2, and the guide from StationGuideUtils is shown for any
            // other state.
            if (StationState.isInfoChecked()) {
                Router.build("check_station_info")
                        .go(this);
            } else if (StationState.canPerfectInfo()) {
                bundle.putInt("from", 2);
                Router.build("perfect_info_page")
                        .with(bundle)
                        .go(this);
            } else {
                StationGuideUtils.showGuide(getContext(), getFragmentManager(), null, 2, null);
            }
        }
    }

    /**
     * Tells BaseFragment which view is the scroll container; the grid turns off its own nested
     * scrolling to defer to it.
     */
    @Override
    protected int getScrollViewId() {
        return R.id.nest_scroll_view;
    }

    private void setupAutoSize(TextView textView) {
        // Uniform auto-size between 2 and 24 dip in steps of 1 dip, so a long amount shrinks
        // instead of being clipped.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 2, 24, 1,
                TypedValue.COMPLEX_UNIT_DIP);
    }

}
