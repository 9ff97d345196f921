package com.valdanor.deliver.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.login.activity.AuthActivity;
import com.valdanor.deliver.login.activity.InvitationActivity;
import com.valdanor.deliver.login.activity.LoginActivity;
import com.valdanor.deliver.personal.activity.PersonalInfoActivity;
import com.valdanor.deliver.web.WebActivity;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ShownViews;
import com.valdanor.testing.ReturningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Joining a branch on the invitation page, behind the real-name gate (AuthActivity, the face
 * check of the account's kind opening in the web page), the expired invitation a login leads to,
 * and a rename confirmed on AuthActivity (from_scene modify_name). Against the API server
 * stand-in (stubs/apiserver): 13900139001 is invited to branch 501 and not yet verified,
 * 13900139002 verified with an invitation that has expired.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class BranchJobsTest {
    private ApiServer api;

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The alert dialog (CommonAlertDialog) the activity shows, once it is up. */
    private static View alert(FragmentActivity activity) {
        View[] root = new View[1];
        ShownViews.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof CommonAlertDialog && ((CommonAlertDialog) f).getDialog() != null) {
                    root[0] = ((CommonAlertDialog) f).getDialog().getWindow().getDecorView();
                }
            }
            return root[0] != null;
        });
        return root[0];
    }

    private JsonObject account(String mobile) {
        synchronized (api.state()) {
            return api.state().accountByMobile(mobile).deepCopy();
        }
    }

    @Test
    public void joinAfterTheRealNameCheck() throws Exception {
        api = Courier.signIn("13900139001");
        UrlRouter.getInstance().open(RuntimeEnvironment.getApplication(), "branch_invitation");
        InvitationActivity invitation = ShownViews.next(InvitationActivity.class);
        ShownViews.waitFor(() -> "城东站".equals(text(invitation, R.id.txt_first_info)));
        assertEquals("周站长", text(invitation, R.id.txt_second_info));
        assertEquals("示例快递", text(invitation, R.id.txt_third_info));
        assertEquals("ZZ501", text(invitation, R.id.txt_fourth_info));

        // Not verified yet: the gate asks first, and "去实名" opens the real-name page.
        Thread.sleep(600);
        ShownViews.tap(invitation.findViewById(R.id.txt_primary));
        View gate = alert(invitation);
        assertEquals("去实名", ((TextView) gate.findViewById(R.id.right_button)).getText().toString());
        Thread.sleep(600);
        ShownViews.tap(gate.findViewById(R.id.right_button));
        AuthActivity auth = ShownViews.next(AuthActivity.class);
        assertEquals("50", auth.getIntent().getStringExtra("scene"));
        assertEquals("下一步，人脸识别", text(auth, R.id.tv_public_save));
        ((EditText) auth.findViewById(R.id.et_name)).setText("周小新");
        ((EditText) auth.findViewById(R.id.et_id)).setText("11010119950505123X");
        Thread.sleep(600);
        ShownViews.tap(auth.findViewById(R.id.tv_public_save));
        assertEquals("https://take-api.deliver.example/h5/face_check", ShownViews.started(WebActivity.class).getStringExtra("url"));
        assertTrue(auth.isFinishing());
        JsonObject verified = account("13900139001");
        assertTrue(verified.get("person_auth").getAsBoolean());
        assertEquals("周小新", verified.getAsJsonObject("emp_info").get("emp_name").getAsString());

        // Back on the invitation: the gate lets the join through, and home opens.
        Thread.sleep(600);
        ShownViews.tap(invitation.findViewById(R.id.txt_primary));
        ShownViews.started(MainActivity.class);
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        assertTrue(invitation.isFinishing());
        assertEquals(501, account("13900139001").get("org_id").getAsInt());
    }

    @Test
    public void loginLeadsToTheExpiredInvitation() throws Exception {
        api = ApiServer.start();
        LoginActivity login = ReturningApp.openLoggedOut();
        ((EditText) login.findViewById(R.id.et_mobile)).setText("13900139002");
        ((EditText) login.findViewById(R.id.et_password)).setText("Invite2026");
        Thread.sleep(600);
        ShownViews.tap(login.findViewById(R.id.btn_login));

        // Verified but in no branch, with an invitation: the login opens the invitation page.
        InvitationActivity invitation = ShownViews.next(InvitationActivity.class);
        assertTrue(invitation.getIntent().getBooleanExtra("from_login", false));
        ShownViews.waitFor(() -> "城东站".equals(text(invitation, R.id.txt_first_info)));
        Thread.sleep(600);
        ShownViews.tap(invitation.findViewById(R.id.txt_primary));
        View expired = alert(invitation);
        assertEquals("邀请已过期", ((TextView) expired.findViewById(R.id.title)).getText().toString());
        Thread.sleep(600);
        ShownViews.tap(expired.findViewById(R.id.right_button));
        ShownViews.started(MainActivity.class);
        assertFalse(account("13900139002").has("org_id"));
    }

    @Test
    public void submitIsOfferedOnceTheNameIsTypedAfterTheIdNumber() throws Exception {
        api = Courier.signIn("13900139001");
        Bundle gate = new Bundle();
        gate.putString("scene", "50");
        UrlRouter.getInstance().buildRouter("authentication_page").with(gate).go(RuntimeEnvironment.getApplication());
        AuthActivity auth = ShownViews.next(AuthActivity.class);
        ((EditText) auth.findViewById(R.id.et_id)).setText("11010119950505123X");
        assertFalse(auth.findViewById(R.id.tv_public_save).isEnabled());
        ((EditText) auth.findViewById(R.id.et_name)).setText("周小新");
        assertTrue(auth.findViewById(R.id.tv_public_save).isEnabled());
    }

    /** What the rename dialog of the personal info page opens once the new name is typed. */
    @Test
    public void renameIsConfirmedWithTheIdNumber() throws Exception {
        api = Courier.signIn();
        Bundle rename = new Bundle();
        rename.putString("real_name", "林晓递");
        rename.putString("from_scene", "modify_name");
        UrlRouter.getInstance().buildRouter("authentication_page").with(rename).go(RuntimeEnvironment.getApplication());
        AuthActivity auth = ShownViews.next(AuthActivity.class);
        EditText name = auth.findViewById(R.id.et_name);
        assertEquals("林晓递", name.getText().toString());
        assertFalse(name.isFocusable());
        ((EditText) auth.findViewById(R.id.et_id)).setText("110101199001011234");
        ShownViews.tap(auth.findViewById(R.id.tv_public_save));

        // The server's face_url is a route: back to the personal info page.
        ShownViews.started(PersonalInfoActivity.class);
        assertEquals("林晓递", account(Courier.MOBILE).getAsJsonObject("emp_info").get("emp_name").getAsString());
        assertNull(shadowOf(auth).getNextStartedActivity());
    }
}
