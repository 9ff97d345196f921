/*
 * Collects a name and an ID number and submits them for real-name authentication, or, when opened
 * with from_scene "modify_name", for a name change that goes on to a face check. handleIntent
 * stores the intent extras that initData and the click handler later branch on. Text watchers on
 * both fields keep the submit button enabled only while both fields are non-empty, and the ID
 * watcher also shows or hides the clear icon. A successful authentication opens the returned URL
 * in the web activity and closes this screen, and a successful name change opens the returned face
 * URL.
 */
package com.valdanor.deliver.login.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.login.entity.AuthModifyNameEntity;
import com.valdanor.deliver.login.entity.AuthResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

import java.util.HashMap;

/**
 * 实名认证
 */

public class AuthActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameInput, idInput;
    private ImageView clearButton;
    private TextView submitButton;
    private String scene;
    private String authType;
    /**
     * When present, it fills and locks the name field, and it is the name that modifyName sends,
     * ignoring the field's text.
     */
    private String realName;
    private String fromScene;

    @Override
    public int getLayoutId() {
        return R.layout.activity_auth;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return 2131231640;
    }

    @Override
    public void initViews() {
        nameInput = (EditText) findViewById(R.id.et_name);
        idInput = (EditText) findViewById(R.id.et_id);
        clearButton = (ImageView) findViewById(R.id.iv_clear);
        submitButton = (TextView) findViewById(R.id.tv_public_save);
    }

    @Override
    public void initData() {
        super.initData();
        clearButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        findViewById(R.id.iv_nav_back).setOnClickListener(this::onBackClicked);

        setupIdWatcher();
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitState();
            }
        });

        // The name watcher is already registered, so this setText runs updateSubmitState and the
        // button reflects the filled-in name at once. Turning off focus and setting TYPE_NULL
        // stops the field from being edited.
        if (!TextUtils.isEmpty(realName)) {
            nameInput.setText(realName);
            nameInput.setFocusable(false);
            nameInput.setFocusableInTouchMode(false);
            nameInput.setInputType(InputType.TYPE_NULL);
        }
        // authType "1" labels the button as a plain submit, and any other value, including a
        // missing one, shows the facial-recognition label. The request sent on click is the same
        // either way.
        if (TextUtils.equals(authType, "1")) {
            SafeCollections.setText(submitButton, "提交");
        } else {
            submitButton.setText(R.string.next_to_facial_recognition);
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Clicks that Debounce.isRapidClick reports as rapid are dropped before either branch
        // runs, so the clear and submit actions share one check.
        if (Debounce.isRapidClick()) {
            return;
        }
        if (view.getId() == R.id.iv_clear) {
            // Emptying the field also fires the ID watcher, which hides the icon again and
            // disables submit.
            idInput.setText("");
            SafeCollections.setVisibility(clearButton, View.GONE);
        } else if (view.getId() == R.id.tv_public_save) {
            // The name-change path sends realName from the intent and the ID as typed. The
            // authentication path sends the name field's text and the ID with surrounding
            // whitespace trimmed.
            if (TextUtils.equals(fromScene, "modify_name")) {
                modifyName(realName, idInput.getText().toString());
            } else {
                authenticate(nameInput.getText().toString(), SafeCollections.trim(idInput.getText().toString()));
            }
        }
    }

    private void setupIdWatcher() {
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable)) {
                    SafeCollections.setVisibility(clearButton, View.GONE);
                } else {
                    SafeCollections.setVisibility(clearButton, View.VISIBLE);
                }
                // Submit is enabled only when both fields have text. This check runs when the id
                // text changes, and a watcher on the name runs it when the name changes.
                updateSubmitState();
            }
        });
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);

        if (intent == null) {
            return;
        }

        // A missing extra leaves its field null, and TextUtils treats null as empty or unequal.
        // Each later check then takes its default branch: no scene key in the request, the
        // facial-recognition label, an editable name field and the authentication path.
        scene = intent.getStringExtra("scene");
        authType = intent.getStringExtra("authType");
        realName = intent.getStringExtra("real_name");
        fromScene = intent.getStringExtra("from_scene");
    }

    /**
     * 更新提交按钮状态
     */
    private void updateSubmitState() {
        // Called from both field watchers, so it sees the current text of both fields. For
        // example, a name with an empty ID leaves the button disabled.
        boolean enable = isNameFilled() && isIdFilled();
        submitButton.setEnabled(enable);
    }

    /**
     * 判断姓名是否填写
     */
    private boolean isNameFilled() {
        return !TextUtils.isEmpty(nameInput.getText());
    }

    /**
     * 判断证件号是否填写
     */
    private boolean isIdFilled() {
        return !TextUtils.isEmpty(idInput.getText());
    }

    /**
     * 开始认证身份
     *
     * @param name 姓名
     * @param code 证件号
     */
    private void authenticate(String name, String code) {
        HashMap<String, String> body = new HashMap<>(2);
        SafeCollections.put(body, "user_name", name);
        SafeCollections.put(body, "id_no", code);
        // scene is sent only when present, and it also decides below whether an empty URL closes
        // the screen or shows an error.
        if (!TextUtils.isEmpty(scene)) {
            SafeCollections.put(body, "scene", scene);
        }
        HttpUtils.postWithBody("/api/logistics_roubaix/user/authenticate", null, body, new ActivityCallback<AuthResponse>(this) {
            @Override
            public void onSuccess(AuthResponse result) {
                super.onSuccess(result);
                // A null data object maps to an empty URL, so it is handled the same way as a
                // missing authenticateUrl.
                String targetUrl = Safe.CollectionOptional.of(result.data).map(data -> data.authenticateUrl).orElse("");

                if (!TextUtils.isEmpty(targetUrl)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", targetUrl);
                    Router.build("web_activity").with(bundle).go(AuthActivity.this);
                    AuthActivity.this.finish();
                } else {
                    // With a scene, an empty URL counts as done and the screen closes without a
                    // message. Without one, the user sees the network-error toast and stays on the
                    // form.
                    if (!TextUtils.isEmpty(scene)) {
                        AuthActivity.this.finish();
                    } else {
                        ToastUtil.showActivityToast(AuthActivity.this, AuthActivity.this.getResources().getString(R.string.net_error_toast));
                    }
                }
            }
        });
    }

    /**
     * 修改名字
     *
     * @param name 姓名
     * @param code 证件号
     */
    private void modifyName(String name, String code) {
        HashMap<String, String> body = new HashMap<>();
        SafeCollections.put(body, "new_name", name);
        SafeCollections.put(body, "id_no", code);

        // The progress tip shown here is hidden in the onComplete override below.
        showTipWithOptions("", true, new String[]{ProgressStyle.BLACK.styleName});
        HttpUtils.postWithBody("/api/logistics_roubaix/user/modifyName/faceAuth", "", body, new ActivityCallback<AuthModifyNameEntity>(this) {
            @Override
            public void onComplete() {
                super.onComplete();
                hideTip();
            }

            @Override
            public void onSuccess(AuthModifyNameEntity result) {
                super.onSuccess(result);
                // Unlike authenticate, success does not finish this activity, and nothing happens
                // when faceUrl is missing.
                if (result.data != null && !TextUtils.isEmpty(result.data.faceUrl)) {
                    UrlRouter.getInstance().open(AuthActivity.this, result.data.faceUrl);
                }
            }
        });
    }


}
