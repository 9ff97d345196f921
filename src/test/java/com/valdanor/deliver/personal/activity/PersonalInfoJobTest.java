package com.valdanor.deliver.personal.activity;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.type;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.R;
import com.valdanor.deliver.login.activity.AuthActivity;
import com.valdanor.deliver.personal.dialog.ModifyNameInputDialog;
import com.valdanor.deliver.personal.dialog.RemindUnbindBankCardDialog;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * The courier's personal information (route personal_info_activity) against the API stand-in:
 * renaming (the server's check lets the courier on, the new name goes through the real-name page
 * with the id number; a bound bank card stops it) and leaving the branch (the condition check, the warnings that follow, and
 * the server's refusal while tasks are unfinished).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class PersonalInfoJobTest {
    private ApiServer api;
    private JsonObject courier;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        synchronized (api.state()) {
            courier = api.state().accountByMobile(Courier.MOBILE);
        }
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    private PersonalInfoActivity open() {
        PersonalInfoActivity info = (PersonalInfoActivity) ShownViews.openRoute("personal_info_activity");
        TextView name = info.findViewById(R.id.tv_emp_name);
        waitFor(() -> "林小递".equals(name.getText().toString()));
        assertEquals("已认证", text(info, R.id.tv_auth_status));
        assertEquals("城东站", text(info, R.id.tv_company_code));
        return info;
    }

    @Test
    public void renameGoesThroughTheRealNamePage() {
        PersonalInfoActivity info = open();

        tap(info.findViewById(R.id.tv_modify_name));
        View input = ShownViews.dialog(info, ModifyNameInputDialog.class).getView();
        assertEquals("林小递", text(input, R.id.srsdk_title));
        type(input.findViewById(R.id.name_input), "林递递");
        tap(input.findViewById(R.id.tv_confirm));

        // The real-name page shows the new name read-only and asks for the id number.
        AuthActivity auth = (AuthActivity) ShownViews.startNext(info);
        assertEquals("林递递", ((EditText) auth.findViewById(R.id.et_name)).getText().toString());
        type(auth.findViewById(R.id.et_id), "110101199001011234");
        tap(auth.findViewById(R.id.tv_public_save));

        // The server renames and sends the app back to the personal information.
        waitFor(() -> org.robolectric.Shadows.shadowOf(auth).peekNextStartedActivity() != null);
        PersonalInfoActivity again = (PersonalInfoActivity) ShownViews.startNext(auth);
        TextView name = again.findViewById(R.id.tv_emp_name);
        waitFor(() -> "林递递".equals(name.getText().toString()));
        synchronized (api.state()) {
            assertEquals("林递递", courier.getAsJsonObject("emp_info").get("emp_name").getAsString());
        }
    }

    @Test
    public void renameIsRefusedWhileABankCardIsBound() {
        synchronized (api.state()) {
            courier.addProperty("bank_card_bound", true);
        }
        PersonalInfoActivity info = open();

        tap(info.findViewById(R.id.tv_modify_name));
        RemindUnbindBankCardDialog remind = ShownViews.dialog(info, RemindUnbindBankCardDialog.class);
        tap(remind.getView().findViewById(R.id.btn_unbind));
        assertNull(ShownViews.shownDialog(info, ModifyNameInputDialog.class));
        assertNull(ShownViews.shownDialog(info, RemindUnbindBankCardDialog.class));
    }

    @Test
    public void leavingIsRefusedWhileTasksAreUnfinishedThenGoesThrough() {
        PersonalInfoActivity info = open();
        leaveThroughTheWarnings(info);
        // Unfinished tasks: the server refuses with 6005 and the screen says why.
        CommonAlertDialog refused = alert(info, "仍有未完成的任务，请完成后再退出网点");
        tap(refused.getView().findViewById(R.id.right_button));
        synchronized (api.state()) {
            assertEquals(501, courier.get("org_id").getAsInt());
            // The courier finishes (hands over) every task.
            for (JsonObject task : api.state().tasksOf(courier)) {
                task.addProperty("task_status", 5);
            }
        }

        leaveThroughTheWarnings(info);
        waitFor(() -> "退出企业成功".equals(ShownViews.activityToast(info)));
        waitFor(() -> info.findViewById(R.id.cl_un_bind).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, info.findViewById(R.id.tv_quit).getVisibility());
        synchronized (api.state()) {
            assertFalse(courier.has("org_id"));
            assertEquals(1, courier.get("leaves_used").getAsInt());
        }
    }

    /** Quit, confirm, and insist past the waybill balance that is left. */
    private void leaveThroughTheWarnings(PersonalInfoActivity info) {
        tap(info.findViewById(R.id.tv_quit));
        tap(alert(info, "确定退出网点吗？").getView().findViewById(R.id.left_button));
        CommonAlertDialog balance = alert(info, "面单账户仍有余额，请处理后再退出网点");
        TextView insist = balance.getView().findViewById(R.id.left_button);
        assertEquals("坚持退出", insist.getText().toString());
        tap(insist);
    }

    private static CommonAlertDialog alert(PersonalInfoActivity activity, String title) {
        waitFor(() -> {
            CommonAlertDialog shown = ShownViews.shownDialog(activity, CommonAlertDialog.class);
            return shown != null && title.equals(text(shown.getView(), R.id.title));
        });
        return ShownViews.shownDialog(activity, CommonAlertDialog.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
