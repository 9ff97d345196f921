package com.valdanor.deliver.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.ui.reassign.ReassignTaskActivity;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * Reassigned tasks (route task_transfer, opened from the reassign banner of the task list tab):
 * each task another courier hands over shows its applicant, whose number can be dialled, and is
 * accepted (it becomes the courier's) or refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class ReassignJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void acceptOneRefuseOneAndCallTheApplicant() throws Exception {
        ApiServer api = Courier.signIn();
        synchronized (api.state()) {
            // 王师傅 also hands over a second task.
            JsonObject second = TaskCardJobTest.task(api, 9009).deepCopy();
            second.addProperty("task_id", 9010);
            second.addProperty("sender_name", "孙先生");
            api.state().array("tasks").add(second);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TaskListJobTest.openTaskTab(main, "张女士");
        assertEquals("您有2个改派任务，请及时处理", ((TextView) main.findViewById(R.id.reassign_notice_text)).getText().toString());
        Thread.sleep(600);
        ShownViews.tap(main.findViewById(R.id.btn_handle));
        Intent opened = ShownViews.started(main, ReassignTaskActivity.class);
        ReassignTaskActivity reassign = Robolectric.buildActivity(ReassignTaskActivity.class, opened).setup().get();
        RecyclerView list = reassign.findViewById(R.id.rv_pin_list);
        ShownViews.waitFor(() -> item(list, "钱女士") != null && item(list, "孙先生") != null);
        View first = item(list, "钱女士");
        assertEquals("申请人：王师傅", ((TextView) first.findViewById(R.id.tv_tag)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.btn_right)).getText().toString().startsWith("接受改派(00:"));

        ShownViews.tap(first.findViewById(R.id.status_img_iv));
        Intent dial = ShownViews.started(reassign, null);
        assertEquals("tel:13800138001", dial.getData().toString());

        ShownViews.tap(item(list, "钱女士").findViewById(R.id.btn_right));
        ShownViews.waitFor(() -> item(list, "钱女士") == null);
        ShownViews.tap(item(list, "孙先生").findViewById(R.id.btn_left));
        ShownViews.waitFor(() -> item(list, "孙先生") == null);
        assertTrue(reassign.findViewById(R.id.tv_pin_empty_hint).isShown());
        synchronized (api.state()) {
            JsonObject accepted = TaskCardJobTest.task(api, 9009);
            JsonObject refused = TaskCardJobTest.task(api, 9010);
            assertEquals(20001, accepted.get("emp_id").getAsInt());
            assertEquals(20002, refused.get("emp_id").getAsInt());
            assertTrue(!accepted.has("transfer_to_emp_id") && !refused.has("transfer_to_emp_id"));
        }
    }

    private static View item(RecyclerView list, String sender) {
        ShownViews.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name_tv);
            if (name != null && sender.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
