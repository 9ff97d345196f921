/*
 * Shows the signed-in user's profile screen: it fetches user info, fills in the name, mobile,
 * auth-status and company sections, and handles the edit, name-change, delivery-code and
 * leave-company actions. loadUserInfo fetches fresh data, sets authState and then calls
 * applyUserInfo, which passes the same data to the three render methods. Those methods also store
 * mobile, companyInfo and userInfo, which later clicks read. Leaving a company is a chain: a
 * condition check, then up to three confirm dialogs picked by two server flags, then the leave
 * request, which reloads the profile.
 */
package com.valdanor.deliver.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.dialog.ModifyNameInputDialog;
import com.valdanor.deliver.personal.dialog.RemindUnbindBankCardDialog;
import com.valdanor.deliver.personal.entity.ModifyNameCheckEntity;
import com.valdanor.deliver.personal.entity.quitCheckResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.user.UserInfoApi;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.foundation.basekit.utils.NotificationUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

import java.util.HashMap;

/**
 * Owns the view references, the last loaded profile state and the two intent extras that control
 * the delivery-code row; all click handling goes through onClick or listeners set up in initViews
 * and renderUserBasic.
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener
{
    private TextView modifyNameView;

    /**
     * Last data passed to applyUserInfo; it becomes null after a failed load, and
     * requestLeaveCompany re-renders from it.
     */
    private UserInfoResponse.UserInfoData userInfo;

    /**
     * Set by renderCompanyInfo to the shown company block, or to null when that block is hidden.
     */
    private UserInfoResponse.CompanyInfo companyInfo;

    private ImageView backIcon;

    private TextView mobileEntryView;

    private TextView quitButton;

    private TextView mobileEditView;

    private ConstraintLayout unbindLayout;

    private TextView branchInvitationView;

    private TextView empNameView;

    private TextView mobileView;

    private TextView authStatusView;

    private TextView companyTitleView;

    private TextView companyNameView;

    private TextView companyCodeView;

    private TextView companyTypeView;

    private TextView companyAddressView;

    private TextView companyContactView;

    private LinearLayout companyInfoLayout;

    /**
     * Unmasked number from the last render; mobileView shows the masked form, but the routed edit
     * screens receive this raw value. A null value blocks both mobile click paths.
     */
    private String mobile;

    /**
     * Stays -1 until setAuthState receives a non-null BizInfo; renderAuthStatus matches only 0, 1,
     * 2, 10 and 20, so -1 leaves the label unchanged when data is present.
     */
    private int authState = -1;

    /**
     * Target opened by openCodeUrl; taken from the "code_url" extra.
     */
    String codeUrl;

    /**
     * From the "show_flag" extra; initViews shows or hides leaveLayout by this value.
     */
    boolean showFlag;
    private ConstraintLayout leaveLayout;
    /**
     * Filled in loadUserInfo from deliveryCodeInfo and sent to checkDeliveryCodeShow; it stays
     * null until a load returns a non-null deliveryCodeInfo.
     */
    private String deliveryBizType;
    @Override
    public int getLayoutId()
    {
        return R.layout.activity_personal_info;
    }

    @Override
    public int getStatusBarPaddingViewId()
    {
        return R.id.rl_root_view;
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        codeUrl = intent.getStringExtra("code_url");
        showFlag= intent.getBooleanExtra("show_flag",false);
    }

    @Override
    public void initViews()
    {
        unbindLayout = findViewById(R.id.cl_un_bind);
        mobileEntryView = findViewById(R.id.tv_add_mobile);
        backIcon = findViewById(R.id.iv_back);
        quitButton = findViewById(R.id.tv_quit);
        branchInvitationView = findViewById(R.id.tv_branch_invitation);
        empNameView = findViewById(R.id.tv_emp_name);
        modifyNameView = findViewById(R.id.tv_modify_name);
        mobileView = findViewById(R.id.tv_mobile);
        authStatusView = findViewById(R.id.tv_auth_status);
        companyTitleView = findViewById(R.id.tv_company_info_title);
        companyNameView = findViewById(R.id.tv_company_name);
        companyCodeView = findViewById(R.id.tv_company_code);
        companyTypeView = findViewById(R.id.tv_company_type);
        companyAddressView = findViewById(R.id.tv_company_address);
        companyContactView = findViewById(R.id.tv_company_contact);
        companyInfoLayout = findViewById(R.id.ll_company_info);
        mobileEditView = findViewById(R.id.tv_mobile_edit);
        mobileView = findViewById(R.id.tv_mobile);
        leaveLayout = findViewById(R.id.cl_join);
        if(showFlag){
            leaveLayout.setVisibility(View.VISIBLE);
        }else{
            leaveLayout.setVisibility(View.GONE);
        }

        leaveLayout.setOnClickListener(view -> {
            openCodeUrl(view);
        });

    }

    /**
     * Asks the server whether the delivery code may be shown for deliveryBizType. A raw failure
     * shows the server message as a toast. A parsed result opens codeUrl through UrlRouter and
     * then reports a click event, with personnel_role "0" for supervisors and "1" for everyone
     * else.
     */
    private void openCodeUrl(View view) {

        UserInfoApi.checkDeliveryCodeShow(deliveryBizType, new ParsedCallback<BaseHttpEntity>() {
            @Override
            public void onRawResult(int status, String errorMessage) {
                ToastUtil.showActivityToast(PersonalInfoActivity.this,errorMessage);
            }

            @Override
            public void onResult(int status, BaseHttpEntity entity) {
                UrlRouter.getInstance().open(PersonalInfoActivity.this,codeUrl);
                EventTracker.newBuilder().setType("click")
                        .put("page_sn","107075")
                        .put("page_el_sn","5858609")
                        .put("personnel_role",AppContext.getInstance().getAccountManager().isSupervisor() ? "0" : "1")
                        .report();
            }
        });

    }

    @Override
    public void initData()
    {
        super.initData();
        mobileEntryView.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        quitButton.setOnClickListener(this);
        branchInvitationView.setOnClickListener(this);
        mobileEditView.setOnClickListener(this);
        mobileView.setOnClickListener(this);
        loadUserInfo();
    }

    @Override
    public void onClick(View view)
    {
        if (Debounce.isRapidClick())
        {
            return;
        }

        if (view.getId() == R.id.iv_back)
        {
            onBackPressed();
        }
        else if (view.getId() == R.id.tv_mobile_edit)
        {
            // No mobile is known yet, before the first load or when the server sent none, so the
            // edit screen is not opened.
            if (this.mobile == null)
            {
                return;
            }
            Bundle params = new Bundle();
            // Type 0 is sent from the edit button, while the add and number views below send type
            // 1; both pass the same stored raw mobile.
            params.putInt("type", 0);
            params.putString("mobile", mobile);
            Router.build("modify_mobile_or_password_activity").with(params).go(this);
        }
        else if (view.getId() == R.id.tv_add_mobile || view.getId() == R.id.tv_mobile)
        {
            if (this.mobile == null)
            {
                return;
            }
            Bundle params = new Bundle();
            params.putInt("type", 1);
            params.putString("mobile", mobile);
            Router.build("modify_mobile_or_password_activity").with(params).go(this);
        }
        else if (view.getId() == R.id.tv_quit)
        {
            // Starts the leave chain; no dialog appears until the condition check returns.
            checkLeaveCondition();
        }
        else if (view.getId() == R.id.tv_branch_invitation)
        {
            Bundle params = new Bundle();
            // Asks the invitation screen to refresh its content when opened.
            params.putBoolean("need_refresh", true);
            Router.build("branch_invitation").with(params).go(this);
        }
    }

    /**
     * Fills the name and mobile rows and the name-change entry. Null data or null empInfo shows
     * the placeholder text in grey for both rows and clears mobile. Otherwise each row uses the
     * grey placeholder only when its own field is null.
     */
    private void renderUserBasic(UserInfoResponse.UserInfoData data)
    {
        String empUnset = "未设置";
        if (data == null || data.empInfo == null)
        {
            SafeCollections.setText(empNameView, empUnset);
            empNameView.setTextColor(getResources().getColor(R.color.color_BBB7B7));
            SafeCollections.setText(mobileView, empUnset);
            mobileView.setTextColor(getResources().getColor(R.color.color_BBB7B7));
            mobile = null;
            return;
        }
        SafeCollections.setText(empNameView, data.empInfo.empName == null ? empUnset : data.empInfo.empName);
        empNameView.setTextColor(data.empInfo.empName == null
                ? getResources().getColor(R.color.color_BBB7B7)
                : getResources().getColor(R.color.black_2C1F20));

        // The visible number is masked by NotificationUtils, while the raw number is kept in the
        // mobile field just below.
        SafeCollections.setText(mobileView, data.empInfo.mobile != null ? NotificationUtils.maskPhoneNumber(data.empInfo.mobile) : empUnset);
        mobileView.setTextColor(data.empInfo.mobile == null
                ? getResources().getColor(R.color.color_BBB7B7)
                : getResources().getColor(R.color.black_2C1F20));
        this.mobile = data.empInfo.mobile;

        // Only modifyNameFlag == 1 shows the name-change entry; each render replaces its click
        // listener, and that listener keeps this call's data for the current name.
        if (data.empInfo.modifyNameFlag == 1)
        {
            modifyNameView.setVisibility(View.VISIBLE);
            modifyNameView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Shows a black progress tip until onComplete hides it after the check
                    // request.
                    showTipWithOptions("", true, new String[]{ProgressStyle.BLACK.styleName});

                    HttpUtils.postWithBody("/api/logistics_roubaix/user/modifyName/check", "", new HashMap<>(),
                            new ActivityCallback<ModifyNameCheckEntity>(PersonalInfoActivity.this)
                            {
                                @Override
                                public void onSuccess(ModifyNameCheckEntity entity)
                                {
                                    super.onSuccess(entity);
                                    if (entity.data != null)
                                    {
                                        // passFlag opens the name input dialog with the server
                                        // jumpUrl and the current name. When it is false, only the
                                        // "bind_bank_card" reason shows a dialog, and any other
                                        // reason shows nothing.
                                        if (entity.data.passFlag)
                                        {
                                            ModifyNameInputDialog dialog = new ModifyNameInputDialog();
                                            dialog.setNameInfo(entity.data.jumpUrl, data.empInfo.empName);
                                            // Dialogs are shown only while the activity is neither
                                            // finishing nor destroyed, because the response can
                                            // arrive after the screen has closed.
                                            if (!isFinishing() && !isDestroyed())
                                            {
                                                dialog.show(getSupportFragmentManager(), "ModifyNameInputDialog");
                                            }
                                        }
                                        else
                                        {
                                            if (TextUtils.equals(entity.data.rejectReason, "bind_bank_card"))
                                            {
                                                RemindUnbindBankCardDialog dialog = new RemindUnbindBankCardDialog();
                                                dialog.setTargetUrl(entity.data.jumpUrl);
                                                if (!isFinishing() && !isDestroyed())
                                                {
                                                    dialog.show(getSupportFragmentManager(), "RemindUnbindBankCardDialog");
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    super.onComplete();
                                    hideTip();
                                }
                            });
                }
            });
        }
        else
        {
            modifyNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three fixed labels. Missing data or empInfo, or authState 0 or 20, shows the
     * grey label; 1 and then 2 or 10 show the dark labels. Any other value, such as the initial -1
     * with valid data, leaves the previous text in place.
     */
    private void renderAuthStatus(UserInfoResponse.UserInfoData data)
    {
        if ((data == null || data.empInfo == null)
                || authState == 0
                || authState == 20)
        {
            SafeCollections.setText(authStatusView, "未认证");
            authStatusView.setTextColor(getResources().getColor(R.color.color_BBB7B7));

        }
        else if (authState == 1)
        {
            SafeCollections.setText(authStatusView, "已认证");
            authStatusView.setTextColor(getResources().getColor(R.color.black_2C1F20));
        }
        else if (authState == 2 || authState == 10){
            SafeCollections.setText(authStatusView, "未人脸验证");
            authStatusView.setTextColor(getResources().getColor(R.color.black_2C1F20));
        }


    }

    /**
     * Shows either the company block with the quit button, or the unbind layout without it. The
     * two states are exclusive, so the quit button is hidden whenever companyInfo is null.
     */
    private void renderCompanyInfo(UserInfoResponse.UserInfoData data)
    {
        if (data == null || data.companyInfo == null)
        {
            this.companyInfo = null;
            companyInfoLayout.setVisibility(View.GONE);
            companyTitleView.setVisibility(View.GONE);
            unbindLayout.setVisibility(View.VISIBLE);
            quitButton.setVisibility(View.GONE);
            return;
        }
        this.companyInfo = data.companyInfo;
        companyInfoLayout.setVisibility(View.VISIBLE);
        companyTitleView.setVisibility(View.VISIBLE);

        // Five fields map to five views in this order: expressName, siteName, empNo, jobName and
        // jobStatusDesc.
        SafeCollections.setText(companyNameView, data.companyInfo.expressName);
        SafeCollections.setText(companyCodeView, data.companyInfo.siteName);
        SafeCollections.setText(companyTypeView, data.companyInfo.empNo);
        SafeCollections.setText(companyAddressView, data.companyInfo.jobName);
        SafeCollections.setText(companyContactView, data.companyInfo.jobStatusDesc);

        unbindLayout.setVisibility(View.GONE);
        quitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Information-only dialog; its listener overrides nothing, so pressing the button only closes
     * it.
     */
    private void showUnfinishedOrderDialog()
    {
        DialogUtil.showAlertDialogDefault(
                this,
                0,
                getResources().getString(R.string.exist_unaccomplished_order),
                null,
                null,
                getResources().getString(R.string.i_got_it),
                new CommonAlertDialog.ButtonListener()
                {
                });
    }

    /**
     * Shown when the waybill balance is not zero. Insisting still passes through the
     * resign-frequency dialog when resignTimesPassFlag is NO; otherwise it sends the leave request
     * directly.
     */
    private void showBalanceLeftDialog(com.valdanor.deliver.personal.entity.quitCheckResponse.QuitCheckData data)
    {
        DialogUtil.showAlertDialogDefault(
                this,
                0,
                getResources().getString(R.string.exist_balance_left),
                null,
                getResources().getString(R.string.insist_quitting),
                getResources().getString(R.string.i_got_it),
                new CommonAlertDialog.ButtonListener()
                {
                    @Override
                    public void onLeftClick(final View view)
                    {
                        if(data.resignTimesPassFlag == quitCheckResponse.NO ){
                            showResignFrequencyDialog();
                        }else {
                            requestLeaveCompany();
                        }
                    }
                });
    }

    /**
     * First dialog of the leave chain. onLeftClick checks the balance flag first and then the
     * resign flag. Example: balance NO with resign NO goes balance dialog, then frequency dialog,
     * then request; balance OK with resign NO skips to the frequency dialog; both OK leaves at
     * once.
     */
    private void showQuitConfirmDialog(com.valdanor.deliver.personal.entity.quitCheckResponse.QuitCheckData data)
    {
        DialogUtil.showAlertDialogDefault(
                this,
                0,
                getResources().getString(R.string.quit_company_title),
                getResources().getString(R.string.quit_company_content),
                getResources().getString(R.string.confirm_quitting),
                getResources().getString(R.string.abort_quitting),
                new CommonAlertDialog.ButtonListener()
                {
                    @Override
                    public void onLeftClick(final View view)
                    {
                        if(data.waybillBalanceZeroFlag == quitCheckResponse.NO){
                            showBalanceLeftDialog(data);
                        }else if (data.resignTimesPassFlag == quitCheckResponse.NO){
                            showResignFrequencyDialog();
                        }else {
                            requestLeaveCompany();
                        }

                    }
                });
    }

    /**
     * Last confirm step; onLeftClick always sends the leave request with no further check.
     */
    private void showResignFrequencyDialog()
    {
        DialogUtil.showAlertDialogDefault(
                this,
                0,
                getResources().getString(R.string.operate_frequency_ensure_content),
                null,
                getResources().getString(R.string.insist_quitting),
                getResources().getString(R.string.i_got_it),
                new CommonAlertDialog.ButtonListener()
                {
                    @Override
                    public void onLeftClick(final View view)
                    {
                        requestLeaveCompany();
                    }
                });
    }

    /**
     * A null bizInfo keeps the previous authState instead of resetting it.
     */
    public void setAuthState(UserInfoResponse.BizInfo bizInfo)
    {
        if (bizInfo == null)
        {
            return;
        }
        this.authState = bizInfo.personAuthFlag;
    }

    /**
     * Stores the data and renders it; renderAuthStatus runs last and reads authState, which the
     * caller must already have set.
     */
    private void applyUserInfo(UserInfoResponse.UserInfoData data)
    {
        userInfo = data;
        renderUserBasic(data);
        renderCompanyInfo(data);
        renderAuthStatus(data);
    }

    /**
     * Fetches the profile and routes each outcome. A null response, a failed flag or a nonzero
     * errorCode, or a raw failure shows a toast and renders empty data. Null data or null bizInfo
     * shows a toast but keeps whatever is on screen.
     */
    private void loadUserInfo()
    {
        UserInfoApi.fetchUserInfo(new ParsedCallback<UserInfoResponse>()
        {
            @Override
            public void onResult(final int status, final UserInfoResponse response)
            {
                if (response == null)
                {
                    ToastUtil.showActivityToast(PersonalInfoActivity.this, getResources().getString(
                            R.string.net_error_toast));
                    applyUserInfo(null);
                    return;
                }
                if (!response.success || response.errorCode != 0)
                {
                    ToastUtil.showActivityToast(PersonalInfoActivity.this, TextUtils.isEmpty(response.errorMsg)
                            ? getResources().getString(R.string.net_error_toast)
                            : response.errorMsg);
                    applyUserInfo(null);
                    return;
                }
                final UserInfoResponse.UserInfoData data = response.data;
                if (data == null)
                {
                    ToastUtil.showActivityToast(PersonalInfoActivity.this, getResources().getString(
                            R.string.net_error_toast));
                    return;
                }
                UserInfoResponse.DeliveryCodeInfo codeInfo = data.deliveryCodeInfo;
                if(codeInfo!=null){
                    // Set before the bizInfo check, so a response with no bizInfo can still update
                    // deliveryBizType.
                    deliveryBizType = codeInfo.delivery_biz_type;
                }
                UserInfoResponse.BizInfo bizInfo = data.bizInfo;
                if (bizInfo == null)
                {
                    ToastUtil.showActivityToast(PersonalInfoActivity.this, getResources().getString(
                            R.string.net_error_toast));
                    return;
                }
                // authState must be set before applyUserInfo, since the auth label is drawn from
                // it during that call.
                setAuthState(bizInfo);
                applyUserInfo(data);
            }

            @Override
            public void onRawResult(final int status, final String errorMessage)
            {
                // Raw failures fall back to the system-error text, while parsed failures above use
                // the network-error text.
                ToastUtil.showActivityToast(PersonalInfoActivity.this, TextUtils.isEmpty(errorMessage) ? getResources().getString(
                        R.string.system_error_toast) : errorMessage);
                applyUserInfo(null);
            }
        });
    }

    /**
     * Sends the leave request with an empty body map. Success starts an asynchronous reload and
     * right away redraws the company block from the userInfo stored before that reload. Error 6005
     * shows the unfinished-order dialog, and 7094 shows the server errorMsg in a dialog; other
     * error codes show nothing here.
     */
    private void requestLeaveCompany()
    {
        HttpUtils.postWithBody("/api/logistics_roubaix/site/leave",
                null,
                new HashMap<>(1),
                new EntityCallback<BaseHttpEntity>()
                {
                    @Override
                    public void onSuccess(BaseHttpEntity entity)
                    {
                        super.onSuccess(entity);
                        //update userInfo
                        loadUserInfo();
                        renderCompanyInfo(userInfo);
                        ToastUtil.showActivityToast(PersonalInfoActivity.this, "退出企业成功");
                    }

                    @Override
                    public void onError(BaseHttpEntity entity)
                    {
                        super.onError(entity);
                        if (entity != null)
                        {
                            if (entity.errorCode == 6005)
                            {
                                showUnfinishedOrderDialog();
                            }
                            else if (entity.errorCode == 7094)
                            {
                                DialogUtil.showAlertDialogDefault(
                                        PersonalInfoActivity.this,
                                        0,
                                        "暂无法退出企业",
                                        entity.errorMsg,
                                        null,
                                        getResources().getString(R.string.i_got_it),
                                        new CommonAlertDialog.ButtonListener()
                                        {
                                        });
                            }
                        }
                    }

                    @Override
                    public void onRawData(int code, String rawData)
                    {
                        super.onRawData(code, rawData);
                        // Raw response text is shown as the toast, with the network-error text
                        // when it is empty.
                        ToastUtil.showActivityToast(PersonalInfoActivity.this, TextUtils.isEmpty(rawData)
                                ? getResources().getString(R.string.net_error_toast)
                                : rawData);
                    }
                });
    }

    /**
     * Fetches the two leave flags. Valid data is logged and opens the confirm dialog; null data,
     * errors and raw responses each end in a toast.
     */
    private void checkLeaveCondition()
    {
        HttpUtils.get("/api/logistics_roubaix/site/leave/condition/check",
                null,
                new EntityCallback<quitCheckResponse>()
                {
                    @Override
                    public void onSuccess(quitCheckResponse entity)
                    {
                        super.onSuccess(entity);
                        com.valdanor.deliver.personal.entity.quitCheckResponse.QuitCheckData data = entity.data;
                        if (data == null)
                        {
                            ToastUtil.showActivityToast(PersonalInfoActivity.this, getResources().getString(
                                    R.string.net_error_toast));
                            return;
                        }
                        PLog.i("PersonalInfoActivity",
                                "waybillBalanceZeroFlag: " + data.waybillBalanceZeroFlag + ", resignTimesPassFlag: " + data.resignTimesPassFlag);

                        showQuitConfirmDialog(data);
                    }

                    @Override
                    public void onError(quitCheckResponse entity)
                    {
                        super.onError(entity);
                        // Uses the server errorMsg when the entity has a non-empty one, otherwise
                        // the generic network-error text.
                        ToastUtil.showActivityToast(PersonalInfoActivity.this, entity != null && !TextUtils.isEmpty(
                                entity.errorMsg) ? entity.errorMsg : getResources().getString(R.string.net_error_toast));
                    }

                    @Override
                    public void onRawData(int code, String rawData)
                    {
                        super.onRawData(code, rawData);
                        ToastUtil.showActivityToast(PersonalInfoActivity.this, TextUtils.isEmpty(rawData)
                                ? getResources().getString(R.string.net_error_toast)
                                : rawData);
                    }
                });
    }
}
