package com.valdanor.deliver.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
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
 * The courier task list tab of the main screen: a tap on it shows AssignmentFragment, which loads the status pages, then the first page of tasks of the selected
 * status, from the app's server (the API server stand-in, its courier signed in) and binds them as task cards: the pinned task first, then by deadline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class TaskListJobTest {

    @Before
    public void setUp() throws Exception {
        Courier.signIn();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void tabLoadsStatusPagesThenTasks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShownViews.tap(main.findViewById(R.id.checked_assignment));
        RecyclerView list = main.findViewById(R.id.task_list);
        ShownViews.waitFor(() -> cards(list) >= 3);

        // The first status page (待揽收) with its first query field (全部): its four tasks, the
        // pinned one first, then by deadline; the task waiting for the weight review is not there.
        View card = card(list, 0);
        assertEquals("赵经理", name(card));
        assertTrue(((TextView) card.findViewById(R.id.tv_address)).getText().toString().contains("科技园创业大厦8层"));
        assertEquals("[赵经理, 王阿姨, 李先生, 张女士]", senders(list).toString());
    }

    /** The senders of the task cards, top down, the list scrolled through as a user swipes. */
    static List<String> senders(RecyclerView list) {
        List<String> senders = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            ShownViews.layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                if (card.findViewById(R.id.tv_sender_name) != null && !senders.contains(name(card))) {
                    senders.add(name(card));
                }
            }
        }
        return senders;
    }

    /**
     * Taps the task tab of the main screen and waits until the card of the sender's task can be
     * shown; returns the task list.
     */
    public static RecyclerView openTaskTab(MainActivity main, String sender) {
        ShownViews.tap(main.findViewById(R.id.checked_assignment));
        RecyclerView list = main.findViewById(R.id.task_list);
        ShownViews.waitFor(() -> cards(list) >= 3 && cardOf(list, sender) != null);
        return list;
    }

    /** Opens the query field menu of the status page and picks the field with this label. */
    static void chooseField(MainActivity main, String label) {
        ShownViews.tap(main.findViewById(R.id.task_stats_container));
        android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf(
                org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView fields = menu.getContentView().findViewById(R.id.recyclerView);
        ShownViews.layout(fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView field = fields.getChildAt(i).findViewById(R.id.tv_label);
            if (label.contentEquals(field.getText())) {
                ShownViews.tap(fields.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no query field " + label);
    }

    static String name(View card) {
        return ((TextView) card.findViewById(R.id.tv_sender_name)).getText().toString();
    }

    /** Lays the window out and counts the task cards shown. */
    static int cards(RecyclerView list) {
        ShownViews.layout(list);
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            n += list.getChildAt(i).findViewById(R.id.tv_sender_name) != null ? 1 : 0;
        }
        return n;
    }

    /**
     * The card of the sender's task, scrolled (as a user swipes) until it is wholly on screen; null
     * while the list doesn't hold it.
     */
    static View cardOf(RecyclerView list, String sender) {
        android.graphics.Rect shown = new android.graphics.Rect();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            ShownViews.layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                if (card.findViewById(R.id.tv_sender_name) != null && sender.equals(name(card))
                        && card.getGlobalVisibleRect(shown) && shown.height() == card.getHeight()) {
                    return card;
                }
            }
        }
        return null;
    }

    /** The index-th task card shown. */
    static View card(RecyclerView list, int index) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_sender_name) != null && index-- == 0) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
