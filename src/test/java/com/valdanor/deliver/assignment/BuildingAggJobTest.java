package com.valdanor.deliver.assignment;

import static com.valdanor.deliver.assignment.TaskListJobTest.card;
import static com.valdanor.deliver.assignment.TaskListJobTest.cards;
import static com.valdanor.deliver.assignment.TaskListJobTest.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.ui.BuildingAggDetailActivity;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

/**
 * Building aggregation (query field "按楼栋" of the task list tab): each community is a card of
 * its house numbers; a tap on one opens the building detail (route building_aggregate_detail),
 * whose tabs ("全部" and the house numbers) list that community's tasks by multi_group_name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class BuildingAggJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void aHouseNumberOpensItsTasks() throws Exception {
        Courier.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = TaskListJobTest.openTaskTab(main, "张女士");
        TaskListJobTest.chooseField(main, "按楼栋");
        ShownViews.waitFor(() -> building(list, "阳光花园") != null);
        View sunny = building(list, "阳光花园");
        assertEquals("2", ((TextView) sunny.findViewById(R.id.tv_task_count)).getText().toString());
        RecyclerView houses = sunny.findViewById(R.id.recycler_view);
        assertEquals("[5栋/号, 3栋/号, 收起]", labels(houses, R.id.tv_item).toString());

        ShownViews.tap(houses.getChildAt(1));
        Intent opened = ShownViews.started(main, BuildingAggDetailActivity.class);
        BuildingAggDetailActivity detail = Robolectric.buildActivity(BuildingAggDetailActivity.class, opened).setup().get();
        assertEquals("阳光花园", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        RecyclerView tasks = detail.findViewById(R.id.underway_list_view);
        ShownViews.waitFor(() -> cards(tasks) == 1);
        assertEquals("张女士", name(card(tasks, 0)));

        // The tabs as the server counts them, the tapped house chosen; "全部" lists the whole
        // community.
        RecyclerView tabs = detail.findViewById(R.id.filter_list);
        assertEquals("[全部栋/号(2), 5栋/号(1), 3栋/号(1)]", labels(tabs, R.id.tv_action).toString());
        assertTrue(tabs.getChildAt(2).findViewById(R.id.tv_action).isSelected());
        ShownViews.tap(tabs.getChildAt(0).findViewById(R.id.tv_action));
        ShownViews.waitFor(() -> cards(tasks) == 2);
        assertEquals("李先生", name(card(tasks, 0)));
        assertEquals("张女士", name(card(tasks, 1)));
    }

    private static View building(RecyclerView list, String community) {
        ShownViews.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_building_name);
            if (name != null && community.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> labels(RecyclerView cells, int id) {
        ShownViews.layout(cells);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            labels.add(((TextView) cells.getChildAt(i).findViewById(id)).getText().toString());
        }
        return labels;
    }
}
