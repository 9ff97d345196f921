package com.valdanor.deliver.assignment;

import static com.valdanor.deliver.assignment.TaskListJobTest.card;
import static com.valdanor.deliver.assignment.TaskListJobTest.cards;
import static com.valdanor.deliver.assignment.TaskListJobTest.name;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.ui.TaskSearchActivity;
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
 * Task search (route task_search_activity, opened by the search entry of the task list tab): the
 * typed tail of a sender's number is sent as the search field of the default type, and the
 * courier's matching tasks come back as cards; an empty field sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class TaskSearchJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void searchBySenderPhoneTail() throws Exception {
        Courier.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TaskListJobTest.openTaskTab(main, "张女士");
        ShownViews.tap(main.findViewById(R.id.search_entry));
        Intent opened = ShownViews.started(main, TaskSearchActivity.class);
        TaskSearchActivity search = Robolectric.buildActivity(TaskSearchActivity.class, opened).setup().get();

        EditText field = search.findViewById(R.id.et_search);
        assertEquals("手机号", ((TextView) search.findViewById(R.id.tv_search_type)).getText().toString());
        Thread.sleep(600);
        ShownViews.tap(search.findViewById(R.id.tv_search));
        assertEquals("搜索内容不能为空", ShownViews.toast(search));

        field.setText("7003");
        Thread.sleep(600);
        ShownViews.tap(search.findViewById(R.id.tv_search));
        RecyclerView results = search.findViewById(R.id.rv_result);
        ShownViews.waitFor(() -> cards(results) == 1);
        assertEquals("王阿姨", name(card(results, 0)));
        assertEquals("(B201)", ((TextView) card(results, 0).findViewById(R.id.tv_pick_code)).getText().toString());
    }
}
