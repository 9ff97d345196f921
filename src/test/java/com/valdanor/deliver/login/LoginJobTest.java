package com.valdanor.deliver.login;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.login.activity.LoginActivity;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.uikit.risk.CheckAccountByTelDialog;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ShownViews;
import com.valdanor.testing.ReturningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;
import apiserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Password login on the login page that the splash opens for a logged-out courier, against the
 * API server stand-in (stubs/apiserver): the RSA key from the server, the encrypted password, the
 * stored login, the user info and then the home screen; and the SMS check the server asks for
 * (40002003) after wrong passwords.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class LoginJobTest {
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

    private void typeAndLogin(String mobile, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        Thread.sleep(600);
        ShownViews.tap(login.findViewById(R.id.btn_login));
    }

    @Test
    public void passwordLoginStoresTheAccountAndOpensHome() throws Exception {
        // A wrong password: the server refuses, nothing is stored and the screen stays.
        typeAndLogin(Courier.MOBILE, "guess");
        ShownViews.waitFor(() -> "手机号或密码错误".equals(ShownViews.activityToast(login)));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(AppContext.getInstance().getAccountManager().isLoggedIn());
        assertFalse(login.isFinishing());

        typeAndLogin(Courier.MOBILE, Courier.PASSWORD);
        ShownViews.started(MainActivity.class);
        assertTrue(AppContext.getInstance().getAccountManager().isLoggedIn());
        assertEquals("林小递", AppContext.getInstance().getAccountManager().getUserName());
        assertTrue(login.isFinishing());
        synchronized (api.state()) {
            // The stored token is a session of this account at the server.
            JsonObject account = api.state().accountByToken(UserPrefs.getAccessToken());
            assertNotNull(account);
            assertEquals(Courier.MOBILE, State.mobile(account));
        }
    }

    @Test
    public void riskCheckAsksForTheSmsCodeThenLogsIn() throws Exception {
        synchronized (api.state()) {
            // Three wrong passwords were typed for this account before.
            api.state().accountByMobile(Courier.MOBILE).addProperty("failed_logins", 3);
        }
        typeAndLogin(Courier.MOBILE, Courier.PASSWORD);
        DialogFragment[] check = new DialogFragment[1];
        ShownViews.waitFor(() -> (check[0] = checkDialog()) != null && check[0].getDialog() != null);
        Dialog dialog = check[0].getDialog();
        assertEquals(Courier.MOBILE, ((EditText) dialog.findViewById(R.id.ccati_phone_input)).getText().toString());
        assertFalse(AppContext.getInstance().getAccountManager().isLoggedIn());

        // The code goes by SMS (type 124) to the account's number.
        ShownViews.tap(dialog.findViewById(R.id.ccati_resend));
        ((EditText) dialog.findViewById(R.id.ccati_verify_code)).setText(Courier.smsCode(api, Courier.MOBILE, "124"));
        ShownViews.tap(dialog.findViewById(R.id.ccati_verify_code_sure_send));

        ShownViews.started(MainActivity.class);
        assertTrue(AppContext.getInstance().getAccountManager().isLoggedIn());
        synchronized (api.state()) {
            // The code is used up and the count of wrong passwords starts again.
            assertNull(api.state().issuedCode(Courier.MOBILE, "124"));
            assertEquals(0, api.state().accountByMobile(Courier.MOBILE).get("failed_logins").getAsInt());
        }
    }

    private DialogFragment checkDialog() {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (f instanceof CheckAccountByTelDialog) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
