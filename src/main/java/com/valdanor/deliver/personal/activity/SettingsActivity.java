/*
 * Builds the settings screen. initViews binds rows and attaches their click handlers. initData
 * then wires the back and logout buttons, fills in the installed version name, decides whether to
 * show the new-version badge and posts a settings query to the server. The query's callback fills
 * in the record text and link and shows or hides the contact row and the recommendation toggle; it
 * falls back to configured record values when the reply reports failure or onRawResult is called.
 * The badge compares an experiment-supplied version code against a viewed code kept in the
 * station_setting experiment values, which onNewVersionClick updates.
 */
package com.valdanor.deliver.personal.activity;

import android.app.PddActivityThread;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.experiment.ExperimentConfig;
import com.valdanor.core.experiment.ExperimentService;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.entity.SettingsResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.AgreementUtil;
import com.valdanor.foundation.basekit.utils.LoginCheckUtil;
import com.valdanor.foundation.basekit.utils.NotificationUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.foundation.uikit.utils.TestEntryTrigger;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.pinduoduo.volantis.UpgradeManager;

import java.util.HashMap;

/**
 * Implements View.OnClickListener so the back, service-agreement and logout views share one
 * debounced onClick. The other rows use method references or anonymous listeners and skip the
 * debounce check.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private View newVersionBadge;
    private TextView versionView;
    private TextView logoutView;
    private ConstraintLayout stationOfferLayout;
    private ImageView orderNoticeToggle;
    private TextView recordText;
    /**
     * Account-cancellation page opened only when UserPrefs holds no logout URL; TextUtils.isEmpty
     * treats null and empty alike.
     */
    private String cancelAccountUrl = "https://take-api.example/mobile-xiaojianyuan/cancelAccount.html?is_hide_bar=true";
    private View cancelAccountRow;
    private View contactRow;
    private ConstraintLayout recommendLayout;
    private ImageView recommendToggle;

    private ViewGroup privacyPolicyRow;
    private ViewGroup shareListRow;
    private ViewGroup assembleListRow;

    /**
     * Read once per activity instance and used as storage for the viewed version code under
     * viewedVersionKey: updateNewVersionBadge reads it and onNewVersionClick writes it.
     */
    private ExperimentConfig.Values stationSettings = ExperimentService.getInstance().getConfig("station_setting", false);
    private static String viewedVersionKey = "app_viewed_version_code";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
    }

    @Override
    public void initViews() {
        stationOfferLayout = findViewById(R.id.station_offer_layout);

        recommendLayout = findViewById(R.id.recommend_layout);
        recommendToggle = findViewById(R.id.recommend_toggle);

        orderNoticeToggle = findViewById(R.id.order_notice_toggle);
        // This divider is also returned by getStatusBarPaddingViewId, so the status-bar padding
        // view is what receives the taps for the test-page trigger.
        findViewById(R.id.view_divider10_11).setOnClickListener(this::onTestEntryClick);
        newVersionBadge = findViewById(R.id.new_version_badge);
        recordText = findViewById(R.id.text_record);
        backButton = (ImageView) findViewById(R.id.image_back);
        // Although it is found by a divider id, this view is the account-cancellation row. A
        // logout URL stored in UserPrefs takes priority over cancelAccountUrl and is read on each
        // tap.
        cancelAccountRow = findViewById(R.id.divider1_2);
        cancelAccountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cancelUrl = UserPrefs.getPersonLogoutUrl();
                if (TextUtils.isEmpty(cancelUrl)) {
                    UrlRouter.getInstance().open(SettingsActivity.this, cancelAccountUrl);
                } else {
                    UrlRouter.getInstance().open(SettingsActivity.this, cancelUrl);
                }

            }
        });

        findViewById(R.id.view_start).setOnClickListener(this);
        versionView = findViewById(R.id.tv_app_version);
        findViewById(R.id.tv_privacy_service).setOnClickListener(this::onPrivacyServiceClick);
        // The three agreement rows are null-checked so a layout without these ids does not fail
        // here. Each listener asks AgreementUtil for its URL at click time, not at bind time.
        privacyPolicyRow = findViewById(R.id.secrecy_view);
        if (privacyPolicyRow != null) {
            privacyPolicyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UrlRouter.getInstance().open(SettingsActivity.this, AgreementUtil.getPrivacyPolicyUrl());
                }
            });
        }
        // 隐私清单列表页入口
        shareListRow = findViewById(R.id.share_list_view);
        if (shareListRow != null) {
            shareListRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UrlRouter.getInstance().open(SettingsActivity.this, AgreementUtil.getPersonalInfoShareListUrl());
                }
            });
        }
        assembleListRow = findViewById(R.id.assemble_list_view);
        if (assembleListRow != null) {
            assembleListRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UrlRouter.getInstance().open(SettingsActivity.this, AgreementUtil.getPersonalInfoAssembleListUrl());
                }
            });
        }
        logoutView = findViewById(R.id.tv_log_out);
        findViewById(R.id.layout_new_version).setOnClickListener(this::onNewVersionClick);

        // Visibility follows the account flag, but the click listener below is attached either
        // way; while the layout is GONE it receives no clicks.
        if (AppContext.getInstance().getAccountManager().isStationOfferEnabled()) {
            stationOfferLayout.setVisibility(View.VISIBLE);
        } else {
            stationOfferLayout.setVisibility(View.GONE);
        }
        stationOfferLayout.setOnClickListener(this::onStationOfferClick);
        // The toggle's selected state mirrors the stored preference, and onOrderNoticeClick flips
        // both together so they stay in step.
        orderNoticeToggle.setSelected(UserPrefs.isOrderNotice());
        orderNoticeToggle.setOnClickListener(this::onOrderNoticeClick);

        // Keeps its layout-defined visibility until the settings callback sets it and, when the
        // flag allows, its click listener.
        contactRow = findViewById(R.id.divider14);
    }

    private void onTestEntryClick(View v) {
        TestEntryTrigger.openTestPageOnTaps(this);
    }

    private void onPrivacyServiceClick(View v) {
        UrlRouter.getInstance().open(this, AgreementUtil.getPrivacyServiceAgreementUrl());
    }

    /**
     * Shows the upgrade UI, then stores the advertised version code as viewed. With config 57
     * stored as 57, updateNewVersionBadge later finds 57 > 57 false and keeps the badge hidden,
     * which this method also does at once.
     */
    private void onNewVersionClick(View v) {
        UpgradeManager.getInstance(PddActivityThread.getApplication()).showUpgrade(this);
        int currentVersion = ExperimentService.getInstance().getConfig("AppNewVersion", false).getInt("app_new_version_code", 0);
        stationSettings.putInt(viewedVersionKey, currentVersion);
        SafeCollections.setVisibility(newVersionBadge, View.GONE);
    }

    private void onStationOfferClick(View v) {
        UrlRouter.getInstance().open(this, "station_offer_activity");
    }

    private void onOrderNoticeClick(View v) {
        // Reads the state once so that the preference and the view both receive the same negated
        // value.
        boolean isSelected = orderNoticeToggle.isSelected();
        UserPrefs.setOrderNotice(!isSelected);
        orderNoticeToggle.setSelected(!isSelected);
    }

    @Override
    public void initData() {
        // Expects initViews to have bound backButton, logoutView, versionView and newVersionBadge
        // already, since the steps below dereference them.
        super.initData();
        backButton.setOnClickListener(this);
        logoutView.setOnClickListener(this);

        showVersionName();

        updateNewVersionBadge();

        loadSettings();
    }

    @Override
    public void onClick(View view) {
        // A click that isRapidClick flags is dropped entirely, so a quick double tap cannot, for
        // example, start logout twice.
        if (Debounce.isRapidClick()) return;

        if (view.getId() == R.id.image_back) {
            onBackPressed();
        } else if (view.getId() == R.id.view_start) {
            UrlRouter.getInstance().open(this, AgreementUtil.getServiceAgreementUrl());
        } else if (view.getId() == R.id.tv_log_out) {
            LoginCheckUtil.logout(this);
        }
    }

    private void showVersionName() {
        try {
            // safeGetPackageInfo is the call in this block that can throw NameNotFoundException.
            // In that case the stack trace is printed and the version text stays as the layout
            // left it.
            String versionName = SafeSystemCalls.safeGetPackageInfo(getPackageManager(), getPackageName(), 0).versionName;
            SafeCollections.setText(versionView, versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void updateNewVersionBadge() {
        // The viewed code defaults to the installed code. With nothing stored, installed 50 and
        // config 52, the test 52 > 50 shows the badge. A missing config yields 0, which never
        // exceeds a positive code.
        int cur = AppBuildInfo.getVersionCode();
        int newVersion = ExperimentService.getInstance().getConfig("AppNewVersion", false).getInt("app_new_version_code", 0);
        int viewedVersion = stationSettings.getInt(viewedVersionKey, cur);
        Logger2.log("SettingActivity", "cur:" + cur + "&newVersion:" + newVersion + "viewedVersion:" + viewedVersion);
        boolean isShow = newVersion > viewedVersion;
        SafeCollections.setVisibility(newVersionBadge, isShow ? View.VISIBLE : View.GONE);
    }

    private void loadSettings() {
        // Posts an empty map to the settings query endpoint. Each row in the reply is applied only
        // when its keys hold values of the expected types.
        HttpUtils.postWithBody("/api/logistics_roubaix/setting/query", null,
                new HashMap<>(), new ParsedCallback<SettingsResponse>() {
                    @Override
                    public void onResult(int code, SettingsResponse response) {
                        // A null parsed response leaves every row unchanged and does not show the
                        // default record.
                        if (response == null) {
                            return;
                        }
                        if (response.success) {
                            SettingsResponse.SettingsData data = response.data;
                            if (data == null) {
                                return;
                            }
                            HashMap<String, Object> values = data.settings;
                            // Both record values must be Strings. Otherwise the record text and
                            // its listener stay as they were, and unlike the failure branch no
                            // default record is shown.
                            if (values != null && (SafeCollections.get(values, "record_code") instanceof String)
                                    && (SafeCollections.get(values, "record_address_link") instanceof String)) {
                                Object recordContent = SafeCollections.get(values, "record_code");
                                Object recordUrl = SafeCollections.get(values, "record_address_link");

                                SafeCollections.setText(recordText, String.valueOf(recordContent));
                                recordText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        UrlRouter.getInstance().open(SettingsActivity.this, String.valueOf(recordUrl));
                                    }
                                });
                            }
                            if (values != null && (SafeCollections.get(values, "platform_contact_info_show_flag") instanceof Boolean)
                                    && (SafeCollections.get(values, "platform_contact_info_email") instanceof String)) {
                                // The instanceof checks above make these casts valid. The contact
                                // row opens the email dialog only when the flag is true; when it
                                // is false the row is hidden.
                                boolean isShowMailbox = NullUnboxGuard.unboxBoolean((Boolean) SafeCollections.get(values, "platform_contact_info_show_flag"));
                                String mail = (String) SafeCollections.get(values, "platform_contact_info_email");
                                if (isShowMailbox) {
                                    SafeCollections.setVisibility(contactRow, View.VISIBLE);
                                    contactRow.setOnClickListener(v -> showEmailDialog(mail, v));
                                } else {
                                    SafeCollections.setVisibility(contactRow, View.GONE);
                                }
                            } else {
                                // If either contact key is missing or has the wrong type, the row
                                // is shown but no click listener is attached here.
                                SafeCollections.setVisibility(contactRow, View.VISIBLE);
                            }
                            // The null test is already implied by instanceof. The server value
                            // sets both the row's visibility and the toggle's initial state.
                            if (values != null && (SafeCollections.get(values, "is_recommend_goods") != null)
                                    && (SafeCollections.get(values, "is_recommend_goods") instanceof Boolean)) {
                                recommendLayout.setVisibility(View.VISIBLE);
                                boolean isRecommendGoods = NullUnboxGuard.unboxBoolean((Boolean) SafeCollections.get(values, "is_recommend_goods"));
                                recommendToggle.setSelected(isRecommendGoods);
                                recommendToggle.setOnClickListener(v -> onRecommendClick(v));
                            } else {
                                recommendLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // On a reply with success false, the record falls back to the
                            // configured defaults and the code and error message are logged.
                            showDefaultRecord();
                            PLog.i("SettingActivity", "code: " + code + ", errorMsg: " + response.errorMsg);
                        }

                    }

                    // The dialog message embeds the address. The right button copies the same
                    // address to the clipboard and then shows a confirmation toast in this
                    // activity.
                    private void showEmailDialog(final String email, View v) {
                        DialogUtil.showAlertDialogDefault(SettingsActivity.this, 0, "客服邮箱",
                                "您可将咨询的问题发送到以下邮箱： " + (email),
                                "关闭",
                                "复制邮箱地址",
                                new CommonAlertDialog.ButtonListener() {
                                    @Override
                                    public void onRightClick(View v) {
                                        NotificationUtils.copyToClipboard(email, SettingsActivity.this);
                                        ToastUtil.showActivityToast(SettingsActivity.this, "已复制邮箱地址");
                                    }
                                });

                    }

                    // Flips the toggle before posting, so the view changes before the server
                    // answers; this callback does not touch the toggle again whatever the result.
                    private void onRecommendClick(View v) {
                        recommendToggle.setSelected(!recommendToggle.isSelected());
                        HashMap<String, Object> body = new HashMap<>();
                        HashMap<String, Object> settings = new HashMap<>();
                        SafeCollections.put(settings, "is_recommend_goods", recommendToggle.isSelected());
                        SafeCollections.put(body, "settings", settings);
                        // After turning the toggle on, the body is {settings: {is_recommend_goods:
                        // true}}, sent with an empty second argument.
                        HttpUtils.postJsonObject("/api/logistics_roubaix/setting/update", "", body,
                                new ActivityCallback<BaseHttpEntity>(SettingsActivity.this) {
                                    @Override
                                    public void onSuccess(BaseHttpEntity response) {
                                        super.onSuccess(response);
                                    }
                                });
                    }

                    // Whenever the raw-content path is taken, the configured default record is
                    // shown instead of the parsed values.
                    @Override
                    public void onRawResult(int code, String content) {
                        showDefaultRecord();
                    }
                });
    }

    /**
     * Reads the record text and link from ConfigServiceProxy keys under settingsInfo, each with a
     * built-in default, and makes the record text open that link on tap.
     */
    private void showDefaultRecord() {
        String recordContent = ConfigServiceProxy.getInstance().getConfiguration("settingsInfo.record_code", "ICP备案号：沪ICP备15010535号-153A");
        String recordUrl = ConfigServiceProxy.getInstance().getConfiguration("settingsInfo.record_address_link", "https://beian.miit.gov.cn/");
        SafeCollections.setText(recordText, recordContent);
        recordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlRouter.getInstance().open(SettingsActivity.this, recordUrl);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.view_divider10_11;
    }
}
