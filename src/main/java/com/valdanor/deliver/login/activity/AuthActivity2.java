/*
 * Collects a real name, ID card number, mobile number and SMS code, and checks them with the
 * server before a password reset. initViews binds the views and then calls bindInputWatchers,
 * whose text watchers recompute the send-code and confirm buttons' enabled state after every edit.
 * The send-code button calls sendVerifyCode, which starts a 60-second countdown on success. The
 * confirm button calls verifyIdentity, which on success routes to forgot_pwd_activity with a
 * ticket and the masked name and mobile in a bundle. Server errors are shown as activity toasts.
 */
package com.valdanor.deliver.login.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.R;
import com.valdanor.deliver.login.entity.AuthEntity;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.widgets.CountDownListener;
import com.valdanor.foundation.uikit.widgets.CountDownTextView;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.Map;

public class AuthActivity2 extends BaseActivity {
    /**
     * Passed to every PatchProxy.proxy call in this class; each guarded method returns at once,
     * skipping its body, when that call reports intercepted.
     */
    public static PatchInvoker patchInvoker;

    private EditText etRealName;
    private EditText etIdCardNumber;
    private EditText etMobile;
    private EditText etVerifyCode;
    private CountDownTextView btnSendCode;
    private TextView btnConfirm;
    /**
     * Entry that opens the update_new_mobile route; initViews makes it visible and
     * bindInputWatchers sets its click handler.
     */
    private LinearLayout layoutUpdateMobile;

    @Override
    public int getLayoutId() {
        return R.layout.auth_activity_2;
    }

    @Override
    public void initViews() {
        if (PatchProxy.proxy(this, patchInvoker, false, 1200).intercepted) {
            return;
        }
        etRealName = findViewById(R.id.et_real_name);
        etIdCardNumber = findViewById(R.id.et_identity_card_number);
        etMobile = findViewById(R.id.et_mobile_number);
        etVerifyCode = findViewById(R.id.et_verify_code);
        btnSendCode = findViewById(R.id.btn_verify_send);
        btnConfirm = findViewById(R.id.btn_verify);
        layoutUpdateMobile = findViewById(R.id.layout_update_mobile);

        // Shown on every start; nothing here hides it again.
        layoutUpdateMobile.setVisibility(View.VISIBLE);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchInvoker;

            @Override
            public void onClick(View v) {
                if (PatchProxy.proxy(new Object[]{v}, this, patchInvoker, false, 1194).intercepted) {
                    return;
                }
                AuthActivity2.this.finish();
            }
        });
        // Must run after the findViewById calls above, because every watcher and listener bound
        // there dereferences these fields.
        bindInputWatchers();
    }

    /**
     * Attaches all input watchers and click handlers. Each text watcher acts only in
     * afterTextChanged, so button state is recomputed from the final text after any typed, pasted
     * or deleted change.
     */
    private void bindInputWatchers() {
        if (PatchProxy.proxy(this, patchInvoker, false, 1205).intercepted) {
            return;
        }
        etRealName.addTextChangedListener(new TextWatcher() {
            public PatchInvoker patchInvoker;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, patchInvoker, false, 1232).intercepted) {
                    return;
                }
                updateConfirmButton();
            }
        });
        etIdCardNumber.addTextChangedListener(new TextWatcher() {
            public PatchInvoker patchInvoker;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, patchInvoker, false, 1227).intercepted) {
                    return;
                }
                updateConfirmButton();
            }
        });
        etMobile.addTextChangedListener(new TextWatcher() {
            public PatchInvoker patchInvoker;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, patchInvoker, false, 1221).intercepted) {
                    return;
                }
                // An empty mobile disables sending and any non-empty text enables it; the number's
                // format is not checked here.
                if (TextUtils.isEmpty(s)) {
                    btnSendCode.setEnabled(false);
                } else {
                    btnSendCode.setEnabled(true);
                }
                updateConfirmButton();
            }
        });
        etVerifyCode.addTextChangedListener(new TextWatcher() {
            public PatchInvoker patchInvoker;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, patchInvoker, false, 1222).intercepted) {
                    return;
                }
                updateConfirmButton();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchInvoker;

            @Override
            public void onClick(View v) {
                if (PatchProxy.proxy(new Object[]{v}, this, patchInvoker, false, 1220).intercepted) {
                    return;
                }
                // Values are read as typed, without trimming, and passed in the order
                // verifyIdentity expects: mobile, name, code, then ID number.
                String mobile = etMobile.getText().toString();
                String realName = etRealName.getText().toString();
                String id = etIdCardNumber.getText().toString();
                String verifyCode = etVerifyCode.getText().toString();
                verifyIdentity(mobile, realName, verifyCode, id);
            }
        });
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchInvoker;

            @Override
            public void onClick(View v) {
                if (PatchProxy.proxy(new Object[]{v}, this, patchInvoker, false, 1228).intercepted) {
                    return;
                }
                // The keyboard is hidden before the request goes out; the mobile text is sent as
                // typed.
                hideKeyboard(AuthActivity2.this, etVerifyCode);
                sendVerifyCode(etMobile.getText().toString());
            }
        });
        btnSendCode.setCountDownListener(new CountDownListener() {
            public PatchInvoker patchInvoker;

            @Override
            public void onTick(long endTime, long current) {
                if (PatchProxy.proxy(new Object[]{Long.valueOf(endTime), Long.valueOf(current)}, this, patchInvoker, false, 1234).intercepted) {
                    return;
                }
                super.onTick(endTime, current);
                // Whole seconds left, truncated by integer division: with endTime - current =
                // 59,500 ms the label shows 59 followed by the fixed suffix.
                long time = (endTime - current) / 1000;
                String left = time + "秒后重发";
                btnSendCode.setText(left);
            }

            @Override
            public void onFinish() {
                if (PatchProxy.proxy(this, patchInvoker, false, 1229).intercepted) {
                    return;
                }
                super.onFinish();
                // When the countdown ends, the button becomes clickable again and its label
                // returns to the request_ver_code string.
                btnSendCode.setEnabled(true);
                btnSendCode.setText(getResources().getString(R.string.request_ver_code));
            }
        });
        layoutUpdateMobile.setOnClickListener(
                new View.OnClickListener() {
                    public PatchInvoker patchInvoker;

                    @Override
                    public void onClick(View v) {
                        if (PatchProxy.proxy(new Object[]{v}, this, patchInvoker, false, 1236).intercepted) {
                            return;
                        }
                        UrlRouter.getInstance().open(AuthActivity2.this, "update_new_mobile");
                    }
                }
        );
    }

    /**
     * Posts the four values as the body of the forget-password check request. The parsed result
     * decides the next step: a null entity is dropped with no message, a failed one shows its
     * errorMsg, and a successful one forwards to the reset screen.
     */
    private void verifyIdentity(String mobile, String realName, String verifyCode, String idCardNumber) {
        if (PatchProxy.proxy(new Object[]{mobile, realName, verifyCode, idCardNumber}, this, patchInvoker, false, 1214).intercepted) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        SafeCollections.put(params, "mobile", mobile);
        SafeCollections.put(params, "mobileVerifyCode", verifyCode);
        SafeCollections.put(params, "realName", realName);
        SafeCollections.put(params, "idCardNumber", idCardNumber);
        HttpUtils.postWithBody("/sixers/api/user/forgetPassword/check", null, params, new ParsedCallback<AuthEntity>() {
            public PatchInvoker patchInvoker;

            @Override
            public void onResult(int statusCode, AuthEntity entity) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), entity}, this, patchInvoker, false, 1196).intercepted) {
                    return;
                }
                if (entity == null) {
                    return;
                }
                if (!entity.success) {
                    ToastUtil.showActivityToast(AuthActivity2.this, entity.errorMsg);
                    return;
                }
                AuthEntity.Result result = entity.result;
                // The keys ticket, name and phone are exactly the extras
                // ForgotPwdActivity.handleIntent reads, so renaming a key on one side breaks the
                // hand-off.
                Bundle param = new Bundle();
                param.putString("ticket", result.ticket);
                param.putString("name", result.fuzzyName);
                param.putString("phone", result.fuzzyMobile);
                Router.build("forgot_pwd_activity").with(param).go(AuthActivity2.this);
            }

            @Override
            public void onRawResult(int statusCode, String rawResult) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), rawResult}, this, patchInvoker, false, 1207).intercepted) {
                    return;
                }
                // The raw response text is shown as received, with no fallback for empty text,
                // unlike sendVerifyCode.
                ToastUtil.showActivityToast(AuthActivity2.this, rawResult);
            }
        });
    }

    /**
     * Requests an SMS code for the given mobile, with a fixed type value in the body. Success
     * disables the button and starts the countdown, and any failure is shown as a toast.
     */
    public void sendVerifyCode(String mobile) {
        if (PatchProxy.proxy(new Object[]{mobile}, this, patchInvoker, false, 1215).intercepted) {
            return;
        }
        Map<String, String> params = new HashMap<>(2);
        SafeCollections.put(params, "mobile", mobile);
        SafeCollections.put(params, "type", "123");
        HttpUtils.postWithBody("/sixers/api/verifyCode/sendVerifyCode", null, params, new ParsedCallback<BaseHttpEntity>() {
            public PatchInvoker patchInvoker;

            @Override
            public void onResult(int statusCode, BaseHttpEntity entity) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), entity}, this, patchInvoker, false, 1203).intercepted) {
                    return;
                }
                if (entity != null && entity.success) {
                    //请求验证码成功
                    btnSendCode.setEnabled(false);
                    // The button is disabled before counting so it cannot be pressed again. The
                    // end time is current local time plus 60,000 ms, with a tick every 1,000 ms,
                    // which onTick turns into the remaining whole seconds.
                    btnSendCode.startCountDownWithInterval(TimeStamp.getRealLocalTimeV2() + 60 * 1000, 1000);
                } else {
                    // Falls back to net_error_toast when there is no entity or its errorMsg is
                    // null or empty, so this toast is never blank.
                    String toast = (entity == null || TextUtils.isEmpty(entity.errorMsg))
                            ? getResources().getString(R.string.net_error_toast)
                            : entity.errorMsg;
                    ToastUtil.showActivityToast(AuthActivity2.this, toast);
                }
            }

            @Override
            public void onRawResult(int statusCode, String rawResult) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), rawResult}, this, patchInvoker, false, 1210).intercepted) {
                    return;
                }
                // The same fallback is applied to an empty raw body.
                if (TextUtils.isEmpty(rawResult)) {
                    rawResult = getResources().getString(R.string.net_error_toast);
                }
                ToastUtil.showActivityToast(AuthActivity2.this, rawResult);
            }
        });
    }

    /**
     * 是否启用确定按钮
     */
    private void updateConfirmButton() {
        if (PatchProxy.proxy(this, patchInvoker, false, 1219).intercepted) {
            return;
        }
        // All four inputs must be non-empty. Whitespace-only text counts as non-empty because
        // nothing is trimmed.
        boolean enabled = !TextUtils.isEmpty(etRealName.getText()) &&
                !TextUtils.isEmpty(etIdCardNumber.getText()) &&
                !TextUtils.isEmpty(etMobile.getText()) &&
                !TextUtils.isEmpty(etVerifyCode.getText());
        btnConfirm.setEnabled(enabled);
    }

    public AuthActivity2() {
    }
}
