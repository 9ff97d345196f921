package com.valdanor.deliver.assignment.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.TaskListJobTest;
import com.valdanor.deliver.assignment.mall.ui.MallAssignmentActivity;
import com.valdanor.deliver.assignment.mall.ui.MallTaskSearchActivity;
import com.valdanor.deliver.assignment.mall.ui.batch.MallAggDetailDialog;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

/**
 * The mall task screen (route "mall_task", opened from the mall entry of the task list tab, shown
 * to a branch in the mall gray): its first page loads the status tabs, then the tasks of the
 * selected status, and shows them as cards; its search; and the batch mode, which picks up a
 * sender's tasks at once and then checks their weight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class MallTaskJobTest {
    private ApiServer api;
    private MainActivity main;
    private MallAssignmentActivity mall;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TaskListJobTest.openTaskTab(main, "张女士");
        Thread.sleep(600);
        ShownViews.tap(main.findViewById(R.id.mall_entry));
        Intent opened = ShownViews.started(main, MallAssignmentActivity.class);
        mall = Robolectric.buildActivity(MallAssignmentActivity.class, opened).setup().get();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void tabsThenTasksAreLoadedAndShown() throws Exception {
        RecyclerView list = page().findViewById(R.id.recy_order);
        ShownViews.waitFor(() -> rows(list, R.id.tv_head_title).size() == 2);
        // Both waiting tasks of the selected tab (待揽收), laid out on screen.
        View card = row(list, R.id.tv_head_title, 0);
        assertTrue(card.isShown() && card.getWidth() > 0 && card.getHeight() > 0);
        assertEquals("待揽收", ((TextView) card.findViewById(R.id.tv_head_title)).getText().toString());
        assertEquals("城东商业街18号 优选好物店", ((TextView) card.findViewById(R.id.tv_status)).getText().toString());
        RecyclerView tabs = page().findViewById(R.id.list);
        assertEquals("[待揽收, 待核重]", rows(tabs, R.id.tv_item_tab).toString());
        // The selected tab looks apart from the other, and both read.
        TextView waiting = tabs.getChildAt(0).findViewById(R.id.tv_item_tab);
        assertTrue(waiting.isSelected());
        assertNotEquals(ShownViews.readableFill(waiting), ShownViews.readableFill(tabs.getChildAt(1).findViewById(R.id.tv_item_tab)));
        assertEquals(0, tabs.getChildAt(0).findViewById(R.id.content_info).getWidth());

        // On the task tab, the mall entry's badge counts the two waiting tasks, clear of its label.
        TextView badge = main.findViewById(R.id.mall_entry_badge);
        ShownViews.waitFor(() -> badge.isShown() && "2".contentEquals(badge.getText()));
        TextView label = (TextView) ((ViewGroup) main.findViewById(R.id.mall_entry)).getChildAt(0);
        assertEquals("商城", label.getText().toString());
        ShownViews.layout(label);
        int[] at = new int[2];
        badge.getLocationInWindow(at);
        Rect badgeBounds = new Rect(at[0], at[1], at[0] + badge.getWidth(), at[1] + badge.getHeight());
        label.getLocationInWindow(at);
        Layout text = label.getLayout();
        at[0] += label.getTotalPaddingLeft();
        at[1] += label.getTotalPaddingTop();
        // The text's bounds and a 1dp margin around them.
        int margin = Math.round(label.getResources().getDisplayMetrics().density);
        Rect labelText = new Rect(at[0] + (int) text.getLineLeft(0) - margin, at[1] + text.getLineTop(0) - margin,
                at[0] + (int) Math.ceil(text.getLineRight(0)) + margin, at[1] + text.getLineBottom(0) + margin);
        assertFalse(badgeBounds + " covers " + labelText, Rect.intersects(badgeBounds, labelText));
    }

    @Test
    public void searchBySenderPhoneTail() throws Exception {
        Thread.sleep(600);
        ShownViews.tap(mall.findViewById(R.id.searchTask));
        Intent opened = ShownViews.started(mall, MallTaskSearchActivity.class);
        MallTaskSearchActivity search = Robolectric.buildActivity(MallTaskSearchActivity.class, opened).setup().get();
        ((EditText) search.findViewById(R.id.editText_searchInput)).setText("6002");
        Thread.sleep(600);
        ShownViews.tap(search.findViewById(R.id.searchButton));
        RecyclerView results = search.findViewById(R.id.list_taskResult);
        ShownViews.waitFor(() -> rows(results, R.id.tv_head_title).size() == 2);
        // 鲜果铺's two tasks: the one waiting for the weight check and the finished one.
        assertEquals("[待核重, 已完成]", rows(results, R.id.tv_head_title).toString());
    }

    @Test
    public void batchPickThenWeightCheck() throws Exception {
        View page = page();
        RecyclerView list = page.findViewById(R.id.recy_order);
        ShownViews.waitFor(() -> rows(list, R.id.tv_head_title).size() == 2);
        TextView action = page.findViewById(R.id.tv_pick_btn);

        // Batch mode on the 待揽收 tab: one card for 好物店's two tasks. Its body lists them
        // (MallAggDetailDialog): tick each one, done; pick them up.
        ShownViews.tap(page.findViewById(R.id.tv_pick_batch));
        ShownViews.waitFor(() -> rows(list, R.id.tv_adress).size() == 1);
        ShownViews.tap(row(list, R.id.tv_adress, 0));
        View detail = ShownViews.dialog(mall, MallAggDetailDialog.class).getDialog().getWindow().getDecorView();
        RecyclerView tasks = detail.findViewById(R.id.mall_agg_detail_popup_content);
        ShownViews.tap(row(tasks, R.id.fl_selector, 0).findViewById(R.id.fl_selector));
        ShownViews.tap(row(tasks, R.id.fl_selector, 1).findViewById(R.id.fl_selector));
        assertEquals("已选2/2", ((TextView) detail.findViewById(R.id.tv_selected_count)).getText().toString());
        ShownViews.tap(detail.findViewById(R.id.mall_agg_detail_popup_done));
        assertEquals("2", ((TextView) page.findViewById(R.id.tv_selected_item_count)).getText().toString());
        assertEquals("批量取件", action.getText().toString());
        ShownViews.tap(action);
        ShownViews.waitFor(() -> "[MR1001:1, MR1002:1, MR1003:1, MR1004:4, MR1005:3]".equals(statuses().toString()));
        // The tab reloads: nothing waits for pick-up any more.
        ShownViews.waitFor(() -> rows(list, R.id.tv_adress).isEmpty());

        // The 待核重 tab in batch mode: all three picked tasks, their weight checked at once.
        RecyclerView tabs = page.findViewById(R.id.list);
        ShownViews.tap(tabs.getChildAt(1).findViewById(R.id.tv_item_tab));
        ShownViews.waitFor(() -> rows(list, R.id.tv_adress).size() == 2);
        ShownViews.tap(page.findViewById(R.id.iv_delivery_all_selected));
        assertEquals("3", ((TextView) page.findViewById(R.id.tv_selected_item_count)).getText().toString());
        assertEquals("批量核价", action.getText().toString());
        ShownViews.tap(action);
        DialogFragment weigh = (DialogFragment) mall.getSupportFragmentManager().findFragmentByTag("mallCheckWeightDialog");
        View dialog = weigh.getDialog().getWindow().getDecorView();
        assertEquals("对3个取件成功的包裹批量核价", ((TextView) dialog.findViewById(R.id.tv_check_weight_title)).getText().toString());
        // Typed in the field: the whole part stays editable once a decimal is there.
        EditText weight = dialog.findViewById(R.id.et_weight);
        weight.getText().append("2.5");
        weight.getText().replace(0, 1, "1");
        assertEquals("1.5", weight.getText().toString());
        ((EditText) dialog.findViewById(R.id.et_weight)).setText("1.5");
        ShownViews.tap(dialog.findViewById(R.id.tv_confirm));
        ShownViews.waitFor(() -> "[MR1001:4, MR1002:4, MR1003:4, MR1004:4, MR1005:3]".equals(statuses().toString()));
        synchronized (api.state()) {
            assertEquals(1500, api.state().array("mall_tasks").get(0).getAsJsonObject().get("real_weight").getAsInt());
        }
    }

    /** receipt_sn:show_status of the stand-in's mall tasks. */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        synchronized (api.state()) {
            for (JsonElement element : api.state().array("mall_tasks")) {
                JsonObject task = element.getAsJsonObject();
                statuses.add(task.get("receipt_sn").getAsString() + ":" + task.get("show_status").getAsInt());
            }
        }
        return statuses;
    }

    /** The page shown by the pager (未完成). */
    private View page() {
        ViewPager pager = mall.findViewById(R.id.viewPager);
        return pager.getChildAt(pager.getCurrentItem());
    }

    private static View row(RecyclerView list, int id, int index) {
        ShownViews.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null && index-- == 0) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts of the view with this id in each row shown. */
    private static List<String> rows(RecyclerView list, int id) {
        ShownViews.layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
