package com.valdanor.deliver.login;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.login.activity.AuthActivity2;
import com.valdanor.deliver.login.activity.ForgotPwdActivity;
import com.valdanor.deliver.login.activity.LoginActivity;
import com.valdanor.deliver.login.activity.SignUpActivity;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.uikit.risk.CheckAccountByImageDialog;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ShownViews;
import com.valdanor.testing.ReturningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs of the login page, against the API server stand-in (stubs/apiserver): signing
 * up with an SMS code (and the picture check the server asks for after many codes to one
 * mobile), and both steps of a forgotten password (identity and code, then the new
 * password, which the next login uses).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class AccountJobsTest {
    private ApiServer api;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start();
        login = ReturningApp.openLoggedOut();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private SignUpActivity openSignUp() {
        TextView hint = login.findViewById(R.id.tv_sign_up_hint);
        Spanned text = (Spanned) hint.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("立即注册", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(hint);
        return ShownViews.next(SignUpActivity.class);
    }

    @Test
    public void signUpWithTheSmsCodeThenLogin() throws Exception {
        SignUpActivity signUp = openSignUp();
        String mobile = "13900139005";
        type(signUp, R.id.mobile_input_edit, mobile);
        Thread.sleep(600);
        ShownViews.tap(signUp.findViewById(R.id.send_code_text_view));
        type(signUp, R.id.verify_code_input_edit, Courier.smsCode(api, mobile, "121"));
        type(signUp, R.id.password_input_edit, "Fresh2026");
        Thread.sleep(600);
        ShownViews.tap(signUp.findViewById(R.id.agreement_checkbox));
        Thread.sleep(600);
        ShownViews.tap(signUp.findViewById(R.id.submit_button));

        ShownViews.started(LoginActivity.class);
        assertEquals("注册成功", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.activity_toast_text_view)).getText().toString());
        synchronized (api.state()) {
            JsonObject account = api.state().accountByMobile(mobile);
            assertNotNull(account);
            assertEquals("Fresh2026", account.get("password").getAsString());
        }
    }

    @Test
    public void manyCodesToOneMobileAskForThePictureCheckFirst() throws Exception {
        String mobile = "13900139006";
        synchronized (api.state()) {
            for (int i = 0; i < 5; i++) {
                api.state().issueCode(mobile, "121");
            }
        }
        SignUpActivity signUp = openSignUp();
        type(signUp, R.id.mobile_input_edit, mobile);
        TextView send = signUp.findViewById(R.id.send_code_text_view);
        Thread.sleep(600);
        ShownViews.tap(send);

        // The server answers 54001: the picture check opens over the page with a drawn code.
        CheckAccountByImageDialog check = ShownViews.dialog(signUp, CheckAccountByImageDialog.class);
        ShownViews.type(check.getView().findViewById(R.id.ccabi_verify_code_input), "abc");
        ShownViews.tap(check.getView().findViewById(R.id.ccati_verify_code_sure_send));
        ShownViews.waitFor(() -> "验证码错误".equals(ShownViews.systemToast()));
        ShownViews.settle();
        String code;
        synchronized (api.state()) {
            code = api.state().issuedCaptcha(HttpUtils.authToken);
        }
        ShownViews.type(check.getView().findViewById(R.id.ccabi_verify_code_input), code);
        ShownViews.tap(check.getView().findViewById(R.id.ccati_verify_code_sure_send));
        ShownViews.waitFor(() -> ShownViews.shownDialog(signUp, CheckAccountByImageDialog.class) == null);

        // With the check passed the code goes out and the button counts down.
        ShownViews.tap(send);
        ShownViews.waitFor(() -> !send.isEnabled());
    }

    @Test
    public void forgottenPasswordIsResetAfterTheIdentityCheck() throws Exception {
        ShownViews.tap(login.findViewById(R.id.tv_forget_password));
        AuthActivity2 identity = ShownViews.next(AuthActivity2.class);
        type(identity, R.id.et_real_name, "林小递");
        type(identity, R.id.et_identity_card_number, "110101199001011234");
        type(identity, R.id.et_mobile_number, Courier.MOBILE);
        ShownViews.tap(identity.findViewById(R.id.btn_verify_send));
        String code = Courier.smsCode(api, Courier.MOBILE, "123");

        // A wrong code is refused and the page stays.
        type(identity, R.id.et_verify_code, code.equals("000000") ? "111111" : "000000");
        Thread.sleep(600);
        ShownViews.tap(identity.findViewById(R.id.btn_verify));
        ShownViews.waitFor(() -> "验证码错误或已过期".equals(ShownViews.activityToast(identity)));

        type(identity, R.id.et_verify_code, code);
        Thread.sleep(600);
        ShownViews.tap(identity.findViewById(R.id.btn_verify));
        ForgotPwdActivity reset = ShownViews.next(ForgotPwdActivity.class);
        assertEquals("当前账号：138****8000", ((TextView) reset.findViewById(R.id.tv_current_account)).getText().toString());
        assertEquals("姓名：*小递", ((TextView) reset.findViewById(R.id.tv_user_name)).getText().toString());
        type(reset, R.id.et_new_password, "Renewed2026");
        ShownViews.tap(reset.findViewById(R.id.btn_confirm));
        ShownViews.waitFor(() -> "密码修改成功".equals(ShownViews.activityToast(reset)));

        // The login page opens again, and the new password is the one that works.
        login = ShownViews.next(LoginActivity.class);
        type(login, R.id.et_mobile, Courier.MOBILE);
        type(login, R.id.et_password, "Renewed2026");
        Thread.sleep(600);
        ShownViews.tap(login.findViewById(R.id.btn_login));
        ShownViews.started(MainActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(AppContext.getInstance().getAccountManager().isLoggedIn());
        synchronized (api.state()) {
            assertEquals("Renewed2026", api.state().accountByMobile(Courier.MOBILE).get("password").getAsString());
        }
    }
}
