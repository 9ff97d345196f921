package com.valdanor.deliver.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.ui.dialog.GroupNameInputDialog;
import com.valdanor.deliver.assignment.ui.dialog.SelectMergeGroupDialog;
import com.valdanor.foundation.uikit.dialog.CommonConfirmDialog;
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
 * The community groups of the task list tab (query field "按小区"): a group is renamed through its
 * header (GroupNameInputDialog), and groups are merged into another community in merge mode
 * (SelectMergeGroupDialog, then its confirmation); the server moves the courier's tasks and the
 * list shows the new groups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class CommunityJobTest {
    private MainActivity main;
    private RecyclerView list;

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void renameThenMergeCommunities() throws Exception {
        ApiServer api = Courier.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = TaskListJobTest.openTaskTab(main, "张女士");
        TaskListJobTest.chooseField(main, "按小区");
        ShownViews.waitFor(() -> "[科技园, 翠湖小区, 阳光花园]".equals(groups().toString()));

        // Rename: the pencil of the 翠湖小区 header, a new name, confirm.
        ShownViews.tap(header("翠湖小区").findViewById(R.id.group_action));
        View rename = shown(GroupNameInputDialog.class);
        EditText input = rename.findViewById(R.id.input_view);
        assertEquals("翠湖小区", input.getText().toString());
        input.setText("翠湖苑");
        Thread.sleep(600);
        ShownViews.tap(rename.findViewById(R.id.confirm));
        ShownViews.waitFor(() -> shown(GroupNameInputDialog.class) == null);
        assertEquals("[科技园, 翠湖苑, 阳光花园]", groups().toString());
        synchronized (api.state()) {
            assertEquals("[阳光花园, 阳光花园, 翠湖苑, 科技园, 翠湖苑, 阳光花园, 科技园, 翠湖苑]", communities(api).toString());
        }

        // Merge the renamed 翠湖苑 into 阳光花园: the merge mode redraws the headers.
        ShownViews.tap(main.findViewById(R.id.merge_entry));
        ShownViews.tap(header("翠湖苑").findViewById(R.id.btn_filter));
        assertEquals("1", ((TextView) main.findViewById(R.id.selected_count)).getText().toString());
        Thread.sleep(600);
        ShownViews.tap(main.findViewById(R.id.confirm_group));
        ShownViews.waitFor(() -> {
            View merge = shown(SelectMergeGroupDialog.class);
            return merge != null && ((RecyclerView) merge.findViewById(R.id.community_list)).getAdapter().getItemCount() == 3;
        });
        RecyclerView choices = shown(SelectMergeGroupDialog.class).findViewById(R.id.community_list);
        ShownViews.layout(choices);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if ("阳光花园".contentEquals(((TextView) choices.getChildAt(i).findViewById(R.id.tv_community_name)).getText())) {
                ShownViews.tap(choices.getChildAt(i));
            }
        }
        ShownViews.tap(shown(SelectMergeGroupDialog.class).findViewById(R.id.confirm_button));
        View confirm = shown(CommonConfirmDialog.class);
        assertEquals("确认将翠湖苑移动至阳光花园吗？", ((TextView) confirm.findViewById(R.id.normal_confirm_title)).getText().toString());
        TextView yes = confirm.findViewById(R.id.normal_confirm_tv);
        assertEquals("确认", yes.getText().toString());
        Thread.sleep(600);
        ShownViews.tap(yes);

        ShownViews.waitFor(() -> shown(SelectMergeGroupDialog.class) == null
                && "[科技园, 阳光花园]".equals(groups().toString()));
        synchronized (api.state()) {
            assertTrue(communities(api).toString(), !communities(api).contains("翠湖苑"));
        }
    }

    private static List<String> communities(ApiServer api) {
        List<String> names = new ArrayList<>();
        for (JsonElement task : api.state().array("tasks")) {
            if (task.getAsJsonObject().get("emp_id").getAsInt() == 20001) {
                names.add(task.getAsJsonObject().get("community_name").getAsString());
            }
        }
        return names;
    }

    /** The group headers shown, top down. */
    private List<String> groups() {
        list.scrollToPosition(0);
        ShownViews.layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_group_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private View header(String community) {
        groups();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_group_name);
            if (name != null && community.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no group " + community);
    }

    /** The window of the dialog of this type that is showing; null when none is. */
    private View shown(Class<? extends DialogFragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }
}
