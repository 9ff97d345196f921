/*
 * Changes the user's bound mobile number by SMS verification. initViews looks up the views;
 * initData then attaches the click handler, phone input type and watchers, so it must run after
 * initViews. Text watchers enable the send-code button only for a number PhoneUtil accepts, and
 * enable submit only when both fields are non-empty. Sending posts the number and, on success,
 * disables the button for a 60-second countdown whose listener rewrites the label and re-enables
 * the button at the end. Submitting posts the number and code; on success it shows a centred
 * toast, sets ConfigManager's enabled flag, and routes to "personal_info_activity" with CLEAR_TOP.
 */
package com.valdanor.deliver.personal.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.user.ConfigManager;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PhoneUtil;
import com.valdanor.foundation.uikit.widgets.CountDownListener;
import com.valdanor.foundation.uikit.widgets.CountDownTextView;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

import java.util.HashMap;

/**
 * One onClick serves all three buttons, dispatching on the view id.
 */
public class UpdateMobileActivity extends BaseActivity implements View.OnClickListener {
    public static PatchInvoker efixChangeFlags;

    private CountDownTextView sendCodeButton;
    private EditText mobileInput, verifyCodeInput;
    private TextView submitButton;
    private ImageView backButton;

    @Override
    public void initViews() {
        if (PatchProxy.invoke(this, efixChangeFlags, false, 1646).handled) {
            return;
        }
        sendCodeButton = findViewById(R.id.tv_send_code_button);
        mobileInput = findViewById(R.id.et_mobile_input);
        verifyCodeInput = findViewById(R.id.et_verify_code_input);
        submitButton = findViewById(R.id.tv_submit_button);
        backButton = findViewById(R.id.iv_back);

    }

    @Override
    public void initData() {
        if (PatchProxy.invoke(this, efixChangeFlags, false, 1654).handled) {
            return;
        }
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // A phone input type brings up a numeric keypad for the number field.
        mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);

        bindInputWatchers();
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.iv_back;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_update_mobile;
    }

    @Override
    public void onClick(View v) {
        // Debounce.isRapidClick drops rapid repeat taps on any of the three buttons, so a double
        // tap does not send two SMS requests.
        if (PatchProxy.invokeWithArgs(new Object[]{v}, this, efixChangeFlags, false, 1672).handled || Debounce.isRapidClick()) {
            return;
        }
        if(v.getId() == R.id.tv_send_code_button){
            // The keyboard is hidden before the request so it does not cover the countdown or the
            // result toast.
            hideKeyboard(this, mobileInput);
            sendVerifyCode(mobileInput.getText().toString(), sendCodeButton);
        } else if(v.getId() == R.id.tv_submit_button){
            // The current text of both fields is sent as-is; updateSubmitButton has only checked
            // that they are non-empty.
            checkVerifyCode(mobileInput.getText().toString(), verifyCodeInput.getText().toString());
        } else if(v.getId() == R.id.iv_back){
            onBackPressed();
        }
    }

    private void bindInputWatchers() {
        if (PatchProxy.invoke(this, efixChangeFlags, false, 1674).handled) {
            return;
        }
        mobileInput.addTextChangedListener(new TextWatcher() {
            public PatchInvoker efixChangeFlags;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (PatchProxy.invokeWithArgs(new Object[]{editable}, this, efixChangeFlags, false, 1642).handled) {
                    return;
                }
                // An empty field or any text PhoneUtil.isPhoneNumber rejects disables sending, so
                // the SMS request only ever gets a number that passes that check.
                if (TextUtils.isEmpty(editable) || !PhoneUtil.isPhoneNumber(editable.toString())) {
                    sendCodeButton.setEnabled(false); //设置按钮不可点击
                } else {
                    sendCodeButton.setEnabled(true);  //设置按钮可点击
                }
                // Both watchers recompute submit, because a change to either field can flip its
                // state.
                updateSubmitButton();
            }
        });

        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            public PatchInvoker efixChangeFlags;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (PatchProxy.invokeWithArgs(new Object[]{editable}, this, efixChangeFlags, false, 1639).handled) {
                    return;
                }
                updateSubmitButton();
            }
        });


        sendCodeButton.setCountDownListener(new CountDownListener() {
            public PatchInvoker efixChangeFlags;

            @Override
            public void onTick(long total, long millisUntilFinished) {
                if (PatchProxy.invokeWithArgs(new Object[]{Long.valueOf(total), Long.valueOf(millisUntilFinished)}, this, efixChangeFlags, false, 1661).handled) {
                    return;
                }
                // The base onTick runs first, then the label is overwritten.
                super.onTick(total, millisUntilFinished);
                // Integer division truncates to whole seconds. For example, total 60000 and
                // millisUntilFinished 45500 give 14500 / 1000 = 14.
                String text = (total - millisUntilFinished) / 1000 + "秒后重发";
                sendCodeButton.setText(text);

            }

            @Override
            public void onFinish() {
                if (PatchProxy.invoke(this, efixChangeFlags, false, 1650).handled) {
                    return;
                }
                super.onFinish();
                // Re-enables the button that sendVerifyCode disabled and restores the default
                // label.
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(getResources().getString(R.string.get_verify_code_text));
            }
        });
    }

    /**
     * 手机号和验证码都已输入时提交按钮才可用
     */
    private void updateSubmitButton() {
        if (PatchProxy.invoke(this, efixChangeFlags, false, 1676).handled) {
            return;
        }
        // Only emptiness is checked here: a number that fails isPhoneNumber still enables submit
        // once a code is typed.
        boolean enabled = !TextUtils.isEmpty(mobileInput.getText()) && !TextUtils.isEmpty(verifyCodeInput.getText());
        submitButton.setEnabled(enabled);
    }

    private void sendVerifyCode(String phoneNumber, CountDownTextView sendButton) {
        if (PatchProxy.invokeWithArgs(new Object[]{phoneNumber, sendButton}, this, efixChangeFlags, false, 1683).handled) {
            return;
        }
        // The map is sized for its single mobile entry.
        HashMap<String, String> params = new HashMap<>(2);
        SafeCollections.put(params, "mobile", phoneNumber);
        HttpUtils.postWithBody("/api/logistics_roubaix/user/modifyMobile/smsCaptcha", null, params, new ParsedCallback<BaseHttpEntity>() {
            public PatchInvoker efixChangeFlags;

            @Override
            public void onResult(int rspCode, BaseHttpEntity entity) {
                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(rspCode), entity}, this, efixChangeFlags, false, 1640).handled) {
                    return;
                }
                // A null entity is treated as failure rather than dereferenced.
                if (entity != null && entity.success) {
                    sendButton.setEnabled(false);
                    // The first argument is the current time plus 60 * 1000 = 60000 ms; the second
                    // is a 1000 ms tick interval, which drives onTick once per second.
                    sendButton.startCountDownWithInterval(TimeStamp.getRealLocalTimeV2() + 60 * 1000, 1000);
                } else {
                    // The server's errorMsg is preferred; a null entity or blank message falls
                    // back to the generic network error string.
                    ToastUtil.showActivityToast(UpdateMobileActivity.this, entity != null && !TextUtils.isEmpty(entity.errorMsg) ? entity.errorMsg : UpdateMobileActivity.this.getResources().getString(R.string.net_error_toast));
                }
            }

            @Override
            public void onRawResult(int rspCode, String jsonResponse) {
                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(rspCode), jsonResponse}, this, efixChangeFlags, false, 1644).handled) {
                    return;
                }
                // The raw response text itself is shown as the toast, or the network error string
                // when it is empty.
                ToastUtil.showActivityToast(UpdateMobileActivity.this, TextUtils.isEmpty(jsonResponse) ? UpdateMobileActivity.this.getResources().getString(R.string.net_error_toast):jsonResponse);
            }
        });
    }

    private void checkVerifyCode(String phoneNumber, String verifyCode) {
        if (PatchProxy.invokeWithArgs(new Object[]{phoneNumber, verifyCode}, this, efixChangeFlags, false, 1688).handled) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "mobile", phoneNumber);
        SafeCollections.put(params, "verifyCode", verifyCode);
        HttpUtils.postWithBody("/api/logistics_roubaix/user/modifyMobile/checkVerifyCode", null, params, new ParsedCallback<BaseHttpEntity>() {
            public PatchInvoker efixChangeFlags;

            @Override
            public void onResult(int rspCode, BaseHttpEntity entity) {
                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(rspCode), entity}, this, efixChangeFlags, false, 1643).handled) {
                    return;
                }
                if (entity != null && entity.success) {
                    // A custom toast is built from the app's default toast layout, so its text can
                    // be set and it can be centred on screen.
                    Toast toast = new Toast(getApplicationContext());
                    View layout = getLayoutInflater().inflate(R.layout.app_toast_activity_toast_default, findViewById(R.id.toast_content_id));
                    toast.setView(layout);
                    SafeCollections.setText((TextView)layout.findViewById(R.id.toast_content_id), "新手机号绑定成功");
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // The singleton's enabled flag is set before navigating away.
                    ConfigManager.getInstance().enabled = true;
                    // CLEAR_TOP means that if the personal info screen is already in the task, the
                    // activities above it, including this one, are finished.
                    Router.build("personal_info_activity").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).go(UpdateMobileActivity.this);
                } else {
                    // Failure handling mirrors sendVerifyCode: errorMsg if present, otherwise the
                    // network error string.
                    ToastUtil.showActivityToast(UpdateMobileActivity.this, entity != null && !TextUtils.isEmpty(entity.errorMsg) ? entity.errorMsg : UpdateMobileActivity.this.getResources().getString(R.string.net_error_toast));
                }
            }

            @Override
            public void onRawResult(int rspCode, String jsonResponse) {
                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(rspCode), jsonResponse}, this, efixChangeFlags, false, 1645).handled) {
                    return;
                }
                // Same raw-result handling as the SMS request: the raw text, or the network error
                // string when empty.
                ToastUtil.showActivityToast(UpdateMobileActivity.this, TextUtils.isEmpty(jsonResponse) ? UpdateMobileActivity.this.getResources().getString(R.string.net_error_toast) : jsonResponse);
            }
        });
    }
}
