package com.valdanor.deliver.assignment;

import static com.valdanor.deliver.assignment.TaskListJobTest.card;
import static com.valdanor.deliver.assignment.TaskListJobTest.cardOf;
import static com.valdanor.deliver.assignment.TaskListJobTest.cards;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.ui.TransCommunityActivity;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * Changing the community of packages (route trans_community_page, the "更换小区" entry of a card
 * under an opened community group): the packages are picked in AddPackagesDialog, the new
 * community in the list below, and the server moves them; one that was picked up meanwhile comes
 * back in the failed list, whose message is shown before the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class TransCommunityJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void packagesMoveAndTheFailedOneIsReported() throws Exception {
        ApiServer api = Courier.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = TaskListJobTest.openTaskTab(main, "张女士");
        TaskListJobTest.chooseField(main, "按小区");
        ShownViews.waitFor(() -> header(list, "阳光花园") != null);
        ShownViews.tap(header(list, "阳光花园"));
        ShownViews.waitFor(() -> cards(list) == 2 && cardOf(list, "张女士") != null);

        ShownViews.tap(cardOf(list, "张女士").findViewById(R.id.image_more));
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ShownViews.tap(more.getContentView().findViewById(R.id.tv_change_community));
        Intent opened = ShownViews.started(main, TransCommunityActivity.class);
        TransCommunityActivity trans = Robolectric.buildActivity(TransCommunityActivity.class, opened).setup().get();
        assertEquals("阳光花园", ((TextView) trans.findViewById(R.id.tv_community_name)).getText().toString());
        assertEquals("已选包裹: 1/2", ((TextView) trans.findViewById(R.id.tv_selected_count)).getText().toString());

        // Add 李先生's package: the community's packages, the card's one already ticked.
        ShownViews.tap(trans.findViewById(R.id.btn_add_packages));
        DialogFragment add = (DialogFragment) trans.getSupportFragmentManager().findFragmentByTag("AddPackagesDialog");
        RecyclerView packages = add.getDialog().findViewById(R.id.packages_list);
        ShownViews.waitFor(() -> cards(packages) == 2);
        ShownViews.tap(cardOf(packages, "李先生"));
        ShownViews.tap(add.getDialog().findViewById(R.id.confirm));
        assertEquals("已选包裹: 2/2", ((TextView) trans.findViewById(R.id.tv_selected_count)).getText().toString());

        RecyclerView communities = trans.findViewById(R.id.choice_community_container).findViewById(R.id.community_list);
        ShownViews.waitFor(() -> row(communities, "翠湖小区") != null);
        ShownViews.tap(row(communities, "翠湖小区"));
        // Meanwhile 李先生's package is picked up.
        synchronized (api.state()) {
            TaskCardJobTest.task(api, 9002).addProperty("task_status", 5);
        }
        ShownViews.tap(trans.findViewById(R.id.btn_primary));

        ShownViews.waitFor(trans::isFinishing);
        assertEquals("1个包裹更换小区失败，请刷新后重试", ShownViews.toast(trans));
        synchronized (api.state()) {
            assertEquals("翠湖小区", TaskCardJobTest.task(api, 9001).get("community_name").getAsString());
            assertEquals("阳光花园", TaskCardJobTest.task(api, 9002).get("community_name").getAsString());
        }
    }

    private static View header(RecyclerView list, String community) {
        return ShownViews.row(list, R.id.tv_group_name, community);
    }

    private static View row(RecyclerView list, String community) {
        return ShownViews.row(list, R.id.tv_community_name, community);
    }
}
