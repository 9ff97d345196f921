package com.valdanor.deliver.assignment;

import static com.valdanor.deliver.assignment.TaskListJobTest.card;
import static com.valdanor.deliver.assignment.TaskListJobTest.cardOf;
import static com.valdanor.deliver.assignment.TaskListJobTest.cards;
import static com.valdanor.deliver.assignment.TaskListJobTest.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.dialog.ContactWayChooseDialog;
import com.valdanor.deliver.assignment.dialog.RemarkDialog;
import com.valdanor.deliver.web.WebActivity;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * What a task card of the task list tab offers (TaskCardViewBinder): its detail page (the web
 * screen with the task's detail_url), pinning and unpinning and remarks from its "more" menu, and
 * calling the sender through a virtual number. The tasks are the stand-in's: 张女士's task 9001 is
 * last in the list and has no remarks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class TaskCardJobTest {
    private ApiServer api;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = TaskListJobTest.openTaskTab(main, "张女士");
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    static JsonObject task(ApiServer api, long id) {
        for (com.google.gson.JsonElement task : api.state().array("tasks")) {
            if (task.getAsJsonObject().get("task_id").getAsLong() == id) {
                return task.getAsJsonObject();
            }
        }
        throw new AssertionError("no task " + id);
    }

    private JsonObject task(long id) {
        return task(api, id);
    }

    private boolean taskField(long id, String key, String value) {
        synchronized (api.state()) {
            return task(id).get(key).toString().equals(value);
        }
    }

    /** The sender of the first task card, the list scrolled to its top. */
    private String first() {
        list.scrollToPosition(0);
        ShownViews.layout(list);
        return cards(list) == 0 ? null : name(card(list, 0));
    }

    /** Opens the card's "more" menu and returns the menu entry with this id. */
    private TextView moreEntry(View card, int id) {
        ShownViews.tap(card.findViewById(R.id.image_more));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T dialog(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (T) fragment;
            }
        }
        return null;
    }

    @Test
    public void pinUnpinAndRemarkFromTheMoreMenu() throws Exception {
        TextView pin = moreEntry(cardOf(list, "张女士"), R.id.tv_pin_top);
        assertEquals("置顶", pin.getText().toString());
        ShownViews.tap(pin);
        ShownViews.waitFor(() -> taskField(9001, "is_top", "true") && "张女士".equals(first()));

        TextView unpin = moreEntry(cardOf(list, "张女士"), R.id.tv_pin_top);
        assertEquals("取消置顶", unpin.getText().toString());
        ShownViews.tap(unpin);
        // Unpinned, the list is loaded again: the task goes back to its place by deadline.
        ShownViews.waitFor(() -> taskField(9001, "is_top", "false") && cards(list) >= 3
                && "赵经理".equals(first()));

        // Remarks: the tags come from the server; one order tag, one user tag and a typed remark.
        ShownViews.tap(moreEntry(cardOf(list, "张女士"), R.id.tv_remark_popup));
        ShownViews.waitFor(() -> dialog(RemarkDialog.class) != null);
        View remark = dialog(RemarkDialog.class).getDialog().getWindow().getDecorView();
        // A tag is as wide as its text, reads on its background, and a ticked one looks apart.
        RecyclerView orderTags = remark.findViewById(R.id.order_remark_list);
        TextView fragile = tag(orderTags, "易碎品");
        assertTrue(((View) fragile.getParent()).getWidth() < orderTags.getWidth() / 2);
        int unticked = ShownViews.readableFill(fragile);
        ShownViews.tap(fragile);
        assertNotEquals(unticked, ShownViews.readableFill(fragile));
        ShownViews.tap(tag(remark.findViewById(R.id.user_remark_list), "老客户"));
        ((EditText) remark.findViewById(R.id.order_remark_input)).setText("放门口");
        ShownViews.tap(remark.findViewById(R.id.submit_text_view));
        ShownViews.waitFor(() -> taskField(9001, "remark", "\"放门口\"") && dialog(RemarkDialog.class) == null);
        synchronized (api.state()) {
            assertEquals("[\"易碎品\"]", task(9001).get("order_remarks").toString());
            assertEquals("[\"老客户\"]", task(9001).get("user_remarks").toString());
        }
        assertEquals("备注：【订单】易碎品，放门口；【用户】老客户",
                ((TextView) cardOf(list, "张女士").findViewById(R.id.tv_remark)).getText().toString());
    }

    private static TextView tag(RecyclerView tags, String text) {
        ShownViews.layout(tags);
        for (int i = 0; i < tags.getChildCount(); i++) {
            TextView tag = tags.getChildAt(i).findViewById(R.id.tag_view);
            if (tag != null && text.contentEquals(tag.getText())) {
                return tag;
            }
        }
        throw new AssertionError("no tag " + text);
    }

    @Test
    public void tappingTheCardOpensItsDetailPage() {
        ShownViews.tap(cardOf(list, "张女士").findViewById(R.id.content_layout));
        assertEquals("https://take-api.deliver.example/task/detail?task_id=9001",
                ShownViews.started(main, WebActivity.class).getStringExtra("url"));
    }

    @Test
    public void callingTheSenderDialsAVirtualNumber() throws Exception {
        ShownViews.tap(cardOf(list, "张女士").findViewById(R.id.image_phone));
        // The server offers two ways; the courier picks the private number.
        ShownViews.waitFor(() -> dialog(ContactWayChooseDialog.class) != null);
        TextView virtual = dialog(ContactWayChooseDialog.class).getDialog().findViewById(R.id.text_contact_virtual);
        assertEquals("隐私号拨打（推荐）", virtual.getText().toString());
        ShownViews.tap(virtual);

        Intent dial = ShownViews.started(main, null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        synchronized (api.state()) {
            JsonObject task = task(9001);
            assertEquals("tel:" + task.get("virtual_number").getAsString(), dial.getData().toString());
            assertEquals(1, task.get("calls").getAsInt());
        }
    }

}
