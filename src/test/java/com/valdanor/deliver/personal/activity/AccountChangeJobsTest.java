package com.valdanor.deliver.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.login.activity.AuthActivity2;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ShownViews;
import com.valdanor.testing.ReturningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apiserver.ApiServer;
import apiserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in courier changes the account's password and mobile from the personal info page
 * (ModifyMobileOrPasswordActivity, types 0 and 1, with SMS codes of the old and the new number),
 * and binds a new mobile on UpdateMobileActivity, opened by the "更换手机号" row of the identity
 * check (route update_new_mobile). Against the API server stand-in (stubs/apiserver).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class AccountChangeJobsTest {
    private static final String NEW_MOBILE = "13900139008";
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast(int textId) {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(textId)).getText().toString();
    }

    /** The personal info page, once it shows the courier's number; then the tap on one of its rows. */
    private static ModifyMobileOrPasswordActivity openFromPersonalInfo(int row) {
        UrlRouter.getInstance().open(RuntimeEnvironment.getApplication(), "personal_info_activity");
        PersonalInfoActivity info = ShownViews.next(PersonalInfoActivity.class);
        ShownViews.waitFor(() -> "138****8000".equals(text(info, R.id.tv_mobile)));
        ShownViews.tap(info.findViewById(row));
        return ShownViews.next(ModifyMobileOrPasswordActivity.class);
    }

    @Test
    public void changePasswordWithTheSmsCode() throws Exception {
        ModifyMobileOrPasswordActivity modify = openFromPersonalInfo(R.id.tv_mobile_edit);
        assertEquals("修改密码", text(modify, R.id.tv_title));
        assertEquals("138****8000", text(modify, R.id.tv_masked_mobile));
        Thread.sleep(600);
        ShownViews.tap(modify.findViewById(R.id.btn_old_code));
        type(modify, R.id.et_old_verify_code, Courier.smsCode(api, Courier.MOBILE, "127"));

        // The two passwords must match before anything is sent.
        type(modify, R.id.et_first_input, "Newer2026");
        type(modify, R.id.et_confirm_input, "Newer2062");
        Thread.sleep(600);
        ShownViews.tap(modify.findViewById(R.id.tv_submit));
        assertEquals("两次输入的密码不一致", ShownViews.activityToast(modify));
        // The courier reads it while it shows (1.5 s). A success while an activity toast still
        // shows is not shown: the toast's tip_txt is found in the window and the cast to a
        // ViewGroup throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        type(modify, R.id.et_confirm_input, "Newer2026");
        Thread.sleep(600);
        ShownViews.tap(modify.findViewById(R.id.tv_submit));
        ShownViews.waitFor(modify::isFinishing);
        assertEquals("修改成功", toast(R.id.tip_txt));
        synchronized (api.state()) {
            assertEquals("Newer2026", api.state().accountByMobile(Courier.MOBILE).get("password").getAsString());
        }
    }

    @Test
    public void passwordShowsAtTheFirstTapAndTheCodeButtonCountsDown() throws Exception {
        ModifyMobileOrPasswordActivity modify = openFromPersonalInfo(R.id.tv_mobile_edit);
        type(modify, R.id.et_first_input, "Newer2026");
        ShownViews.tap(modify.findViewById(R.id.iv_first_visibility));
        assertTrue(((EditText) modify.findViewById(R.id.et_first_input)).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);

        // The code button counts the seconds left until a new code can be asked (60 at most).
        Thread.sleep(600);
        ShownViews.tap(modify.findViewById(R.id.btn_old_code));
        ShownViews.waitFor(() -> text(modify, R.id.btn_old_code).endsWith("秒后重发"));
        String left = text(modify, R.id.btn_old_code);
        int seconds = Integer.parseInt(left.substring(0, left.indexOf('秒')));
        assertTrue(left, seconds > 0 && seconds <= 60);
    }

    @Test
    public void changeMobileWithCodesOfBothNumbers() throws Exception {
        ModifyMobileOrPasswordActivity modify = openFromPersonalInfo(R.id.tv_mobile);
        assertEquals("修改手机号", text(modify, R.id.tv_title));
        Thread.sleep(600);
        ShownViews.tap(modify.findViewById(R.id.btn_old_code));
        type(modify, R.id.et_old_verify_code, Courier.smsCode(api, Courier.MOBILE, "125"));
        type(modify, R.id.et_first_input, NEW_MOBILE);
        Thread.sleep(600);
        ShownViews.tap(modify.findViewById(R.id.btn_new_code));
        type(modify, R.id.et_confirm_input, Courier.smsCode(api, NEW_MOBILE, "126"));
        Thread.sleep(600);
        ShownViews.tap(modify.findViewById(R.id.tv_submit));

        ShownViews.waitFor(modify::isFinishing);
        assertEquals("修改成功", toast(R.id.tip_txt));
        synchronized (api.state()) {
            assertNull(api.state().accountByMobile(Courier.MOBILE));
            assertEquals("10001", api.state().accountByMobile(NEW_MOBILE).get("user_id").getAsString());
        }
    }

    /**
     * The row sits on the identity check of a forgotten password; the stand-in binds a number to
     * the account of the session, so the courier is signed in here.
     */
    @Test
    public void bindNewMobileFromTheIdentityCheck() throws Exception {
        UrlRouter.getInstance().open(RuntimeEnvironment.getApplication(), "auth_page2");
        AuthActivity2 identity = ShownViews.next(AuthActivity2.class);
        ShownViews.tap(identity.findViewById(R.id.layout_update_mobile));
        UpdateMobileActivity bind = ShownViews.next(UpdateMobileActivity.class);

        type(bind, R.id.et_mobile_input, NEW_MOBILE);
        Thread.sleep(600);
        ShownViews.tap(bind.findViewById(R.id.tv_send_code_button));
        type(bind, R.id.et_verify_code_input, Courier.smsCode(api, NEW_MOBILE, "bind_mobile"));
        Thread.sleep(600);
        ShownViews.tap(bind.findViewById(R.id.tv_submit_button));

        // Back to the personal info page, above which the screens are cleared.
        Intent info = ShownViews.started(PersonalInfoActivity.class);
        assertTrue((info.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("新手机号绑定成功", toast(R.id.toast_content_id));
        synchronized (api.state()) {
            assertEquals(NEW_MOBILE, State.mobile(api.state().accountById("10001")));
        }
    }
}
