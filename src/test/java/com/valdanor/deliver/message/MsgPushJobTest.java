package com.valdanor.deliver.message;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.deliver.R;
import com.valdanor.deliver.message.mall.MallMsgPushHandler;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.utils.PageStackManager;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.startup.initTask.MmkvInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Biz type 380001 pushes reach MsgPushHandler (and 380006 MallMsgPushHandler) through Titan's registration of the annotated
 * handlers: unread totals are stored and announced, notices are rebroadcast and shown as a banner.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgPushJobTest {

    @Test
    public void messagePushUpdatesUnreadCountAndShowsBanner() throws Exception {
        TitanNetworkConfig config = new TitanNetworkConfig(new HostNetConfig[]{new HostNetConfig(1, "longlink.example",
                new String[]{"127.0.0.1"}, new int[]{443}, new String[]{}, new int[]{}, true, false)}, null,
                new String[]{"gateway.example"}, "", 38, null);
        // Titan finds the handler by class name; naming it here also brings it into a partial build.
        assertEquals("com.valdanor.deliver.message.MsgPushHandler", MsgPushHandler.class.getName());
        assertEquals("com.valdanor.deliver.message.mall.MallMsgPushHandler", MallMsgPushHandler.class.getName());
        new MmkvInitTask().init(RuntimeEnvironment.getApplication());
        Titan.init(RuntimeEnvironment.getApplication(), config, null, null, null);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(PageStackManager.getInstance());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final List<Message2> seen = new CopyOnWriteArrayList<>();
        MessageReceiver receiver = seen::add;
        MessageCenter.getInstance().register(receiver,
                Arrays.asList("unread_message_count_change", "message_new_msg_push", "message_notice_msg_push",
                        "message_mall_msg_push"));

        assertTrue(TitanPushDispatcher.handleMessage(380001, new TitanPushMessage(380001, 100, "m1",
                "{\"workMsgUnreadTotal\":3,\"packageMsgUnreadTotal\":2}")));
        waitFor(() -> count(seen, "message_new_msg_push") == 1);
        assertEquals(5, UserPrefs.getMessageUnreadCount());
        assertEquals(1, count(seen, "unread_message_count_change"));

        assertTrue(TitanPushDispatcher.handleMessage(380001, new TitanPushMessage(380001, 300, "m2",
                "{\"title\":\"新任务\",\"content\":\"有 1 个新任务\",\"jumpUrl\":\"home\"}")));
        waitFor(() -> count(seen, "message_notice_msg_push") == 1);
        Message2 notice = null;
        for (Message2 m : seen) {
            if ("message_notice_msg_push".equals(m.name)) {
                notice = m;
            }
        }
        assertEquals(300, notice.payload.getInt("subBizType"));
        assertEquals("home", notice.payload.getString("url"));
        waitFor(() -> activity.findViewById(R.id.tv_title_tip) != null);
        TextView title = activity.findViewById(R.id.tv_title_tip);
        assertNotNull(title);
        assertEquals("新任务", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());

        // Mall pushes (380006) go on to NoticeService with their subtype.
        assertTrue(TitanPushDispatcher.handleMessage(380006, new TitanPushMessage(380006, 1, "m3", "{}")));
        waitFor(() -> count(seen, "message_mall_msg_push") == 1);
        MessageCenter.getInstance().unregister(receiver);
    }

    private static int count(List<Message2> seen, String name) {
        int n = 0;
        for (Message2 m : seen) {
            if (name.equals(m.name)) {
                n++;
            }
        }
        return n;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
