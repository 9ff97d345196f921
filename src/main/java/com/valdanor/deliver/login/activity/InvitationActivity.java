/*
 * Shows the current user's site invitation and lets them join it or leave for the home route.
 * loadInvitation fetches the invitation, and showInvitation picks one of two screens through
 * updateState, which stores the result in state. onClick reads state to decide what the primary
 * button does: start the join request (state 0) or fetch again (state 1). A successful join sets
 * the join flag in UserPrefs and leaves for home. The overdue error code opens a dialog instead of
 * a toast. initData attaches listeners to the buttons bound in initViews, so the views must be
 * bound first.
 */
package com.valdanor.deliver.login.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.Group;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.deliver.R;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.user.InvitationApi;
import com.valdanor.foundation.basekit.user.InvitationResponse;
import com.valdanor.foundation.basekit.utils.AuthUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.Map;

/**
 * 站点邀请
 */
public class InvitationActivity extends BaseActivity implements View.OnClickListener {
    private Group invitationGroup;
    private Group noInvitationGroup;
    private TextView firstInfoView;
    private TextView secondInfoView;
    private TextView thirdInfoView;
    private TextView fourthInfoView;
    private TextView primaryButton;
    private TextView secondaryButton;
    private TextView titleView;
    /**
     * Read from the "from_login" extra; when true, closing opens the home route before finishing,
     * and otherwise closing only finishes.
     */
    private boolean fromLogin;
    /**
     * 0 means invitation details are shown and 1 means none was found; set only through
     * updateState and read by onClick to choose the primary button's action.
     */
    private int state;

    @Override
    public void initViews() {
        invitationGroup = findViewById(R.id.group_invitation);
        noInvitationGroup = findViewById(R.id.group_no_invitaion);
        firstInfoView = findViewById(R.id.txt_first_info);
        secondInfoView = findViewById(R.id.txt_second_info);
        fourthInfoView = findViewById(R.id.txt_fourth_info);
        thirdInfoView = findViewById(R.id.txt_third_info);
        primaryButton = findViewById(R.id.txt_primary);
        secondaryButton = findViewById(R.id.txt_secondary);
        titleView = findViewById(R.id.txt_title);
        ((TextView) findViewById(R.id.txt_site)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.txt_owner)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.txt_range)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.txt_effective)).getPaint().setFakeBoldText(true);
        findViewById(R.id.image_close).setOnClickListener(this::onCloseClicked);
        // Both groups and both buttons start invisible, so nothing can be clicked while state
        // still holds its default 0 and no invitation has loaded yet.
        invitationGroup.setVisibility(View.INVISIBLE);
        noInvitationGroup.setVisibility(View.INVISIBLE);
        primaryButton.setVisibility(View.INVISIBLE);
        secondaryButton.setVisibility(View.INVISIBLE);
    }

    private void onCloseClicked(View v) {
        // Both branches finish; only the from-login path opens home first, so the user is not
        // dropped back onto the login screen's stack position.
        if (fromLogin) {
            UrlRouter.getInstance().buildRouter("home").go(this);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void initData() {
        super.initData();
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        Intent intent = getIntent();
        // Missing intent or extras leave fromLogin false, so closing then only finishes.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                bundle.getBoolean("need_refresh");
                this.fromLogin = bundle.getBoolean("from_login");
            }
        }
        // Loading starts only after the listeners are attached, so the buttons the response
        // reveals already respond to clicks.
        loadInvitation();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_invitation;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.txt_title;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped so a double tap cannot send two join requests or two
        // fetches.
        if (Debounce.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.txt_primary) {
            switch (state) {

                case 0:
                    // When AuthUtils.authRequired is set the join is sent at once; otherwise
                    // checkRealName runs first and the join is sent only from its onAuthPassed
                    // callback.
                    if (AuthUtils.authRequired) {
                        confirmJoin();
                    } else {
                        AuthUtils.checkRealName(50, new AuthUtils.AuthCallback() {

                            @Override
                            public void onAuthPassed() {
                                confirmJoin();
                            }
                        }, this);
                    }
                    break;
                case 1:
                    // In the no-invitation state the primary button acts as a refresh and runs the
                    // same fetch as initData.
                    loadInvitation();
                    break;

                default:
                    break;
            }
        } else if (v.getId() == R.id.txt_secondary) {
            // Declining leaves this activity open beneath the home route, unlike a successful
            // join, which also finishes it.
            Router.build("home").go(this);
        }
    }

    private void loadInvitation() {
        InvitationApi.fetchInvitationInfo(this::showInvitation, this);
    }

    /**
     * A non-empty siteName alone decides the screen: a response with data but an empty site name
     * is treated as no invitation. The fields map across views as site name to first, invitee name
     * to second, express name to third and invitee number to fourth.
     */
    private void showInvitation(InvitationResponse invitationResponse) {
        if (invitationResponse.data != null && !TextUtils.isEmpty(invitationResponse.data.siteName)) {
            SafeCollections.setText(firstInfoView, invitationResponse.data.siteName);
            SafeCollections.setText(secondInfoView, invitationResponse.data.inviteeName);
            SafeCollections.setText(fourthInfoView, invitationResponse.data.inviteeNo);
            SafeCollections.setText(thirdInfoView, invitationResponse.data.expressName);
            updateState(0);
        } else {
            updateState(1);
        }
    }

    /**
     * Values other than 0 and 1 are stored but change no views.
     */
    private void updateState(int state) {
        this.state = state;
        // The no-invitation screen hides the decline button and restyles the primary button as a
        // red-bordered refresh button with red text.
        if ((state == 1)) {
            SafeCollections.setText(titleView, getResources().getString(R.string.no_inivitation_title));
            noInvitationGroup.setVisibility(View.VISIBLE);
            invitationGroup.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            primaryButton.setVisibility(View.VISIBLE);
            SafeCollections.setText(primaryButton, getResources().getString(R.string.refresh_invitaion));
            primaryButton.setBackground(getResources().getDrawable(R.drawable.bg_red_border_btn));
            primaryButton.setTextColor(getResources().getColor(R.color.color_E53B43));
        } else if ((state == 0)) {
            titleView.setText(R.string.inivitation_title);
            noInvitationGroup.setVisibility(View.GONE);
            invitationGroup.setVisibility(View.VISIBLE);
            secondaryButton.setVisibility(View.VISIBLE);
            SafeCollections.setText(secondaryButton, getResources().getString(R.string.not_to_join));
            primaryButton.setVisibility(View.VISIBLE);
            SafeCollections.setText(primaryButton, getResources().getString(R.string.confirm_to_join));
            primaryButton.setBackground(getResources().getDrawable(R.drawable.bg_red_btn));
            primaryButton.setTextColor(Color.WHITE);
        }
    }

    private void confirmJoin() {
        // The join request sends an empty JSON body.
        Map<String, Object> params = new HashMap<>(1);
        HttpUtils.postJsonObject("/api/logistics_roubaix/site/confirm/join", null, params, new EntityCallback<BaseHttpEntity>() {

            @Override
            public void onSuccess(BaseHttpEntity baseHttpEntity) {
                super.onSuccess(baseHttpEntity);
                // The toast text means "joined successfully".
                Toast.makeText(getApplicationContext(), "加入成功", Toast.LENGTH_SHORT).show();
                // The join flag is saved before navigating, so the state is already recorded when
                // the home route opens.
                UserPrefs.setJoinOrgFlag(true);
                Router.build("home").go(InvitationActivity.this);
                finish();
            }

            @Override
            public void onError(BaseHttpEntity baseHttpEntity) {
                super.onError(baseHttpEntity);
                // 6003: the site's join period is overdue
                if (baseHttpEntity != null && baseHttpEntity.errorCode == 6003) {
                    showOverdueDialog();
                } else {
                    // The server's error message is shown when present; a null entity or empty
                    // message falls back to the generic network error text.
                    ToastUtil.showActivityToast(InvitationActivity.this, baseHttpEntity != null && !TextUtils.isEmpty(baseHttpEntity.errorMsg) ? baseHttpEntity.errorMsg : getResources().getString(R.string.net_error_toast));
                }
            }

            @Override
            public void onRawData(int code, String errorMsg) {
                super.onRawData(code, errorMsg);
                // This path shows a toast only: no join flag is saved and the activity stays open,
                // so the user can press join again.
                ToastUtil.showActivityToast(InvitationActivity.this, TextUtils.isEmpty(errorMsg) ? getResources().getString(R.string.net_error_toast) : errorMsg);
            }
        });
    }

    private void showOverdueDialog() {
        // The left button text is null and only the right "got it" button has an action; it opens
        // home but does not finish this activity.
        DialogUtil.showAlertDialogDefault(this, R.drawable.overdue_dialog_logo, getResources().getString(R.string.overdue_dialog_title),
                getResources().getString(R.string.overdue_dialog_content), null,
                getResources().getString(R.string.i_got_it), new CommonAlertDialog.ButtonListener() {

                    @Override
                    public void onRightClick(View view) {
                        Router.build("home").go(InvitationActivity.this);
                    }
                });
    }
}
