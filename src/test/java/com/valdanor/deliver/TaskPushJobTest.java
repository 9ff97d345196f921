package com.valdanor.deliver;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.widget.TextView;

import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.deliver.assignment.viewmodel.AssignmentViewModel;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ShownViews;
import com.valdanor.testing.ReturningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Task pushes of biz type 380002 (NewMssagePushHandler, registered by the start's Titan init)
 * reach the task tab of the main screen as banners; its tasks come from the API server stand-in
 * (stubs/apiserver). One test in this JVM: each start registers the handlers with Titan again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class TaskPushJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void taskPushesShowTheTaskTabBanners() throws Exception {
        Courier.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AssignmentViewModel tasks = ViewModelProviders.of(main).get(AssignmentViewModel.class);
        ShownViews.tap(main.findViewById(R.id.checked_assignment));
        // The page number moves on with each reply of the task list.
        ShownViews.waitFor(() -> tasks.pageNumber > 1);
        // The banners change only while the fragment counts the undone tab as selected, which it
        // does once a tab was tapped (AssignmentViewModel.listMode starts as display_mode_list).
        for (int tab : new int[]{R.id.is_finished, R.id.to_be_finished}) {
            Thread.sleep(600);
            ShownViews.tap(main.findViewById(tab));
            ShownViews.waitFor(() -> tasks.pageNumber > 1);
        }

        // A new task (sub type 300) and tasks reassigned to the courier (310).
        assertTrue(TitanPushDispatcher.handleMessage(380002, new TitanPushMessage(380002, 300, "p1", "{\"taskStatus\":1}")));
        assertTrue(TitanPushDispatcher.handleMessage(380002, new TitanPushMessage(380002, 310, "p2", "{\"transferTaskCount\":2}")));
        // The page info had announced one reassigned task; the push brings the count up to date.
        ShownViews.waitFor(() -> "您有2个改派任务，请及时处理".equals(text(main, R.id.reassign_notice_text)));
        assertTrue(main.findViewById(R.id.reassign_notice_stub).isShown());
        assertTrue(main.findViewById(R.id.new_order_stub).isShown());
        assertEquals("您有1条新订单，可刷新查看", text(main, R.id.new_order_text));

        // "一键刷新" reloads the tasks, which now include the new one: the banner goes.
        ShownViews.tap(main.findViewById(R.id.btn_refresh));
        ShownViews.waitFor(() -> !main.findViewById(R.id.new_order_stub).isShown());
        assertTrue(main.findViewById(R.id.reassign_notice_stub).isShown());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
