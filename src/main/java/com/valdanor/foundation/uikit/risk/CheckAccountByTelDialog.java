/*
 * Asks for a phone number and an SMS code, then hands the code back to the caller. The caller does
 * the checking, since this dialog sends nothing for the code itself. The resend button validates
 * the number, posts it to the send-code endpoint and stores the returned sign. It then disables
 * itself for a 60-second countdown. codeSent blocks further sends until that countdown finishes.
 * The verify button passes the typed code and stored sign to the callback set by showDialog, then
 * dismisses. showDialog should run before the view is built, so initViews can prefill the stored
 * phone.
 */
package com.valdanor.foundation.uikit.risk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PhoneUtil;
import com.valdanor.foundation.uikit.dialog.BaseDialog;
import com.valdanor.foundation.uikit.widgets.CountDownListener;
import com.valdanor.foundation.uikit.widgets.CountDownTextView;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

public class CheckAccountByTelDialog extends BaseDialog {
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_check_account_by_tel, container, false);
        initViews(view);
        return view;
    }

    private EditText phoneInput;
    private EditText codeInput;
    private CountDownTextView sendCodeButton;
    /**
     * Receives a VerifyCredential only from submitCode. Closing the dialog any other way notifies
     * nothing.
     */
    private Consumer2<VerifyCredential> callback;
    /**
     * True from a successful send until the countdown's onFinish. While set, resend clicks do
     * nothing.
     */
    private boolean codeSent;
    /**
     * Stays null until a send succeeds, so a code typed without sending is delivered with a null
     * sign.
     */
    String sign;
    private String phone;
    private String tag;

    protected void initViews(View view) {
        phoneInput = view.findViewById(R.id.ccati_phone_input);
        // Prefill only a non-empty phone, then put the cursor at the end of whatever text is
        // present.
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
        }
        phoneInput.setSelection(phoneInput.getText().length());
        codeInput = view.findViewById(R.id.ccati_verify_code);
        sendCodeButton = view.findViewById(R.id.ccati_resend);
        setupCountDown();
        sendCodeButton.setOnClickListener(v -> onResendClick(v));

        view.findViewById(R.id.ccati_verify_code_sure_send)
                .setOnClickListener(v -> onVerifyClick(v));
    }

    private void onResendClick(View v) {
        requestVerifyCode();
    }

    private void onVerifyClick(View v) {
        submitCode();
    }

    private void submitCode() {
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showTextSmart(getActivity(), "请输入验证码");
            return;
        }
        // Only emptiness is checked here. The dialog dismisses whether or not a callback was set.
        Safe.ifPresent(callback, consumer -> deliverCredential(code, consumer));
        dismiss();
    }

    private void deliverCredential(String code, Consumer2<VerifyCredential> consumer) {
        consumer.accept(new VerifyCredential(code, sign));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void requestVerifyCode() {
        // Reads the current input, shadowing the field, so an edited number is what gets sent.
        String phone = phoneInput.getText().toString();
        if (!PhoneUtil.isPhoneNumber(phone)) {
            ToastUtil.showTextSmart(getActivity(), "请填写正确的手机号");
            return;
        }
        if (!codeSent) {
            JsonObject object = new JsonObject();
            object.addProperty("mobile", phone);
            object.addProperty("type", 124);
            HttpUtils.postJsonBody("/sixers/api/verifyCode/sendVerifyCode", null, object.toString(), new ParsedCallback<VerfiyResponse>() {
                @Override
                public void onResult(int statusCode, VerfiyResponse response) {
                    // A null parsed response shows nothing and leaves codeSent false, so the user
                    // can try again at once.
                    if (response == null) {
                        return;
                    }
                    if (!response.success) {
                        Logger2.info("CheckAccountByTelDialog", "getVerificationCode unSuc.");
                        ToastUtil.showTextSmart(getActivity(), response.errorMsg);
                    } else {
                        // The sign is read through the response's result and its sign field. A
                        // later successful send overwrites it.
                        sign = Safe.CollectionOptional.of(response).mapEach(verfiyResponse -> extractResult(verfiyResponse)).mapEach(result -> extractSign(result)).getValue();
                        Logger2.info("CheckAccountByTelDialog", "getVerificationCode suc!");
                        ToastUtil.showTextSmart(getActivity(), "发送验证码成功");
                        codeSent = true;
                        // The countdown targets now plus 60,000 ms and ticks every 1,000 ms.
                        // Disabling the button backs up the codeSent guard.
                        sendCodeButton.startCountDownWithInterval(TimeStamp.getRealLocalTimeV2() + 60 * 1000, 1000);
                        sendCodeButton.setEnabled(false);
                        codeInput.requestFocus();
                    }

                }

                private VerfiyResponse.VerfiyResult extractResult(VerfiyResponse response) {
                    return response.result;
                }

                private String extractSign(VerfiyResponse.VerfiyResult result) {
                    return result.sign;
                }

                @Override
                public void onRawResult(int statusCode, String rawResult) {
                    ToastUtil.showTextSmart(getActivity(), rawResult);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupCountDown() {
        sendCodeButton.setCountDownListener(new CountDownListener() {
            @Override
            public void onTick(long millisUntilFinished, long duration) {
                // The label shows (millisUntilFinished - duration) / 1000 with integer division.
                // For example, 45,500 and 0 display "重送(45)".
                sendCodeButton.setText(SafeFormatUtils.safeFormat("重送(%d)", (millisUntilFinished - duration) / 1000));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Re-enable the button and clear codeSent so the next click actually sends again.
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("重新发送");
                codeSent = false;
            }
        });
    }

    private static void fillText(String phone, EditText phoneInput) {
        phoneInput.setText(phone);
    }

    public void showDialog(String phone, String tag, AppCompatActivity activity, Consumer2<VerifyCredential> consumer) {
        // If the view already exists, update the input now. Otherwise initViews applies the stored
        // phone when the view is built.
        Safe.ifPresent(phoneInput, v -> fillText(phone, v));
        this.phone = phone;
        this.tag = tag;
        this.callback = consumer;
        show(activity.getSupportFragmentManager(), null);
    }

    /**
     * The code and sign delivered together to the caller. The sign is null when no send succeeded
     * in this dialog.
     */
    public static class VerifyCredential {
        public VerifyCredential(String code, String sign) {
            this.code = code;
            this.sign = sign;
        }

        public String code;
        public String sign;
    }

}
