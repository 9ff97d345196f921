/*
 * Lets the user set a new password after the identity check, using the ticket and the masked name
 * and mobile passed in the launching intent. handleIntent stores those extras, and initViews shows
 * the masked values and wires the show/hide toggle, the text watcher and the confirm button.
 * Confirm fetches an RSA public key, encrypts the typed password with it and sends it with the
 * ticket through resetPassword. On success a toast is shown and login_activity opens 800 ms later.
 */
package com.valdanor.deliver.login.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.RsaPasswordUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.Map;

public class ForgotPwdActivity extends BaseActivity {
    public static PatchInvoker patchInvoker;

    /**
     * Ticket from the identity check, sent back unchanged in the reset request.
     */
    private String ticket;
    private String fuzzyName;
    private String fuzzyMobile;

    private TextView tvCurrentAccount;
    private TextView tvUserName;
    private EditText etNewPassword;
    private ImageView ivTogglePassword;
    private TextView btnConfirm;

    /**
     * Flipped on each toggle click. Its value before the flip picks the display mode, and the
     * constructor sets it to false.
     */
    private boolean passwordHidden;

    @Override
    public void handleIntent(Intent intent) {
        if (PatchProxy.proxy(new Object[]{intent}, this, patchInvoker, false, 1255).intercepted) {
            return;
        }
        super.handleIntent(intent);
        // A null intent leaves the ticket and both masked values null.
        if (intent == null) {
            return;
        }
        ticket = intent.getStringExtra("ticket");
        fuzzyName = intent.getStringExtra("name");
        fuzzyMobile = intent.getStringExtra("phone");
    }

    @Override
    public void initViews() {
        if (PatchProxy.proxy(this, patchInvoker, false, 1260).intercepted) {
            return;
        }
        tvCurrentAccount = findViewById(R.id.tv_current_account);
        tvUserName = findViewById(R.id.tv_user_name);
        etNewPassword = findViewById(R.id.et_new_password);
        ivTogglePassword = findViewById(R.id.iv_toggle_password);
        btnConfirm = findViewById(R.id.btn_confirm);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchInvoker;

            @Override
            public void onClick(View view) {
                if (PatchProxy.proxy(new Object[]{view}, this, patchInvoker, false, 1231).intercepted) {
                    return;
                }
                ForgotPwdActivity.this.finish();
            }
        });
        // The labels read fuzzyMobile and fuzzyName as they are now, relying on handleIntent
        // having already filled them. A null field is concatenated as the text null.
        SafeCollections.setTextSafe(tvCurrentAccount, "当前账号：" + fuzzyMobile);
        SafeCollections.setTextSafe(tvUserName, "姓名：" + fuzzyName);
        ivTogglePassword.setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchInvoker;

            @Override
            public void onClick(View v) {
                if (PatchProxy.proxy(new Object[]{v}, this, patchInvoker, false, 1245).intercepted) {
                    return;
                }
                // A false flag selects HideReturnsTransformationMethod, which shows the
                // characters, together with the pwd_is_visible icon. A true flag selects masking
                // with the pwd_is_hidden icon.
                etNewPassword.setTransformationMethod(passwordHidden ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
                ivTogglePassword.setImageResource(passwordHidden ? R.drawable.pwd_is_hidden : R.drawable.pwd_is_visible);
                Editable editable = etNewPassword.getText();
                // Puts the caret after the last character once the display mode changes; a null
                // Editable maps to position 0.
                etNewPassword.setSelection(editable != null ? editable.length() : 0);
                passwordHidden = !passwordHidden;
            }
        });
        etNewPassword.addTextChangedListener(new TextWatcher() {
            public PatchInvoker patchInvoker;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, patchInvoker, false, 1237).intercepted) {
                    return;
                }
                updateConfirmButton();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchInvoker;

            @Override
            public void onClick(View v) {
                if (PatchProxy.proxy(new Object[]{v}, this, patchInvoker, false, 1252).intercepted) {
                    return;
                }
                // The text is captured now, so edits made while the key is being fetched do not
                // change what is sent.
                String encryptedPassword = etNewPassword.getText().toString();
                // The key arrives through a callback, so the reset request is sent only when
                // onKeyReceived runs.
                RsaPasswordUtil.fetchPublicKey(publicKey -> onKeyReceived(encryptedPassword, publicKey));
            }

            private void onKeyReceived(String inputPwd, String publicKey) {
                if (PatchProxy.proxy(new Object[]{inputPwd, publicKey}, this, patchInvoker, false, 1257).intercepted) {
                    return;
                }
                // Without a key the reset is abandoned after a log line, and the user sees no
                // toast.
                if (publicKey == null) {
                    PLog.i("ForgotPwdActivity", "gey key error");
                    return;
                }
                // If encryption throws, the stack trace is printed and no request is sent.
                try {
                    String encryptedPassword = RsaPasswordUtil.encryptByPublicKey(inputPwd, publicKey);
                    resetPassword(encryptedPassword);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the ticket and the RSA-encrypted password to the reset endpoint. A null entity ends
     * with no message, a failure shows its errorMsg, and success shows change_pwd_success and then
     * navigates.
     */
    private void resetPassword(String encryptedPassword) {
        if (PatchProxy.proxy(new Object[]{encryptedPassword}, this, patchInvoker, false, 1264).intercepted) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        SafeCollections.put(params, "ticket", ticket);
        SafeCollections.put(params, "encryptedPassword", encryptedPassword);
        HttpUtils.postWithBody("/sixers/api/user/forgetPassword/reset", null, params, new ParsedCallback<BaseHttpEntity>() {
            public PatchInvoker patchInvoker;

            @Override
            public void onResult(int statusCode, BaseHttpEntity entity) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), entity}, this, patchInvoker, false, 1242).intercepted) {
                    return;
                }
                if (entity == null) {
                    return;
                }
                if (!entity.success) {
                    ToastUtil.showActivityToast(ForgotPwdActivity.this, entity.errorMsg);
                    return;
                }
                ToastUtil.showActivityRes(ForgotPwdActivity.this, R.string.change_pwd_success);
                // Navigation to login_activity is queued on the UI task queue with an 800 ms
                // delay, after the success toast has been shown.
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "changePwd", () -> navigateToLogin(), 800L);
            }

            private void navigateToLogin() {
                if (PatchProxy.proxy(this, patchInvoker, false, 1253).intercepted) {
                    return;
                }
                Router.build("login_activity").go(ForgotPwdActivity.this);
            }

            @Override
            public void onRawResult(int statusCode, String rawResult) {
                if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), rawResult}, this, patchInvoker, false, 1247).intercepted) {
                    return;
                }
                // The raw response text is shown as received.
                ToastUtil.showActivityToast(ForgotPwdActivity.this, rawResult);
            }
        });
    }

    private void updateConfirmButton() {
        if (PatchProxy.proxy(this, patchInvoker, false, 1269).intercepted) {
            return;
        }
        // Only emptiness is checked, so any non-empty password, even a single character, enables
        // confirm.
        boolean enabled = !TextUtils.isEmpty(etNewPassword.getText());
        btnConfirm.setEnabled(enabled);
    }

    @Override
    public int getLayoutId() {
        return R.layout.forget_password_activity;
    }

    public ForgotPwdActivity() {
        if (PatchProxy.proxy(this, patchInvoker, false, 1244).intercepted) {
            return;
        }
        // Starts false, so the first toggle click takes the reveal branch.
        passwordHidden = false;
    }
}
