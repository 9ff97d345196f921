package com.valdanor.deliver.message;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.deliver.DeliverTestServer;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message tab of the main screen: a tap on it shows MessageFragment, which loads the package
 * messages from the server and shows one card each; a tap on a card marks the message read and
 * updates the stored unread count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class MessageListJobTest {

    /** serialNo -> read; every message is a package message. */
    private final Map<String, Boolean> messages = new LinkedHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** page_index of each package message request. */
    private final List<String> pages = new CopyOnWriteArrayList<>();
    /** The first page says more follow; a later page fails on the server. */
    private boolean morePages;
    private DeliverTestServer server;

    @Before
    public void setUp() throws Exception {
        messages.put("s-1", false);
        messages.put("s-2", false);
        server = new DeliverTestServer(this::reply);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private synchronized String reply(String path, String body, HttpExchange exchange) throws Exception {
        requests.add(path);
        if (path.equals("/api/logistics_roubaix/notice/package/message")) {
            String page = new JSONObject(body).getString("page_index");
            pages.add(page);
            if (morePages && !page.equals("1")) {
                return "{\"success\":false,\"error_code\":1000,\"error_message\":\"系统繁忙\"}";
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Boolean> m : messages.entrySet()) {
                list.put(new JSONObject().put("serialNo", m.getKey()).put("title", "包裹 " + m.getKey())
                        .put("content", "已到站").put("read", m.getValue()).put("jumpUrl", "home"));
            }
            return envelope(new JSONObject().put("hasMore", morePages).put("messageInfoList", list));
        } else if (path.equals("/api/logistics_roubaix/notice/message/read")) {
            String serialNo = new JSONObject(body).getString("serial_no");
            if (!messages.containsKey(serialNo)) {
                return "{\"success\":false,\"error_code\":1001}";
            }
            messages.put(serialNo, true);
            return envelope(new JSONObject());
        }
        return null;
    }

    private String envelope(JSONObject data) throws Exception {
        int unread = 0;
        for (boolean read : messages.values()) {
            unread += read ? 0 : 1;
        }
        data.put("packageMsgUnreadTotal", unread).put("workMsgUnreadTotal", 0);
        return new JSONObject().put("success", true).put("error_code", 0).put("data", data).toString();
    }

    @Test
    public void packageMessagesShowAndATapMarksOneRead() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.checked_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.message_recyclerView);

        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() >= 2;
        });
        View first = list.getChildAt(0);
        assertEquals("包裹 s-1", ((TextView) first.findViewById(R.id.message_card_title)).getText().toString());
        assertEquals(2, UserPrefs.getMessageUnreadCount());

        first.performClick();
        waitFor(() -> requests.contains("/api/logistics_roubaix/notice/message/read"));
        waitFor(() -> UserPrefs.getMessageUnreadCount() == 1);
        assertTrue(messages.get("s-1"));
        assertEquals(Boolean.FALSE, messages.get("s-2"));
    }

    @Test
    public void loadMoreAsksForPageTwoAndAFailedPageKeepsTheUnreadCount() throws Exception {
        morePages = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.checked_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> UserPrefs.getMessageUnreadCount() == 2);
        // Every answer to the opening of the tab is in before the list is scrolled to its end.
        ShownViews.settle();

        // What the list's load-more footer calls once the end is in view.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageFragment) {
                ((MessageFragment) fragment).onLoadMore();
            }
        }
        waitFor(() -> !pages.get(pages.size() - 1).equals("1"));
        assertEquals("2", pages.get(pages.size() - 1));
        ShownViews.settle();
        assertEquals(2, UserPrefs.getMessageUnreadCount());
    }

    @Test
    public void aNewMessagePushReloadsTheMessageTabOnlyWhileTheMainScreenLives() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.checked_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> UserPrefs.getMessageUnreadCount() == 2);
        ShownViews.settle();
        // Each open message tab of this process asks for page 1 again, this one among them.
        int before = pages.size();
        new MsgPushHandler().handleMessage(new TitanPushMessage(380001, 401, "m1", "{}"));
        ShownViews.settle();
        int reloads = pages.size() - before;

        main.pause().stop().destroy();
        ShownViews.settle();
        before = pages.size();
        new MsgPushHandler().handleMessage(new TitanPushMessage(380001, 401, "m2", "{}"));
        ShownViews.settle();
        assertEquals(reloads - 1, pages.size() - before);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        boolean met = condition.getAsBoolean();
        while (!met && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }
}
