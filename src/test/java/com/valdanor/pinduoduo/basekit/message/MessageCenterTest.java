package com.valdanor.pinduoduo.basekit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    static class Recorder implements MessageReceiver {
        final List<Message2> messages = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();

        @Override
        public void onReceive(Message2 message) {
            messages.add(message);
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void registeredReceiverGetsNamedMessageOnMainThreadUntilUnregistered() throws Exception {
        Recorder onMain = new Recorder();
        MessageCenter.getInstance().register(onMain, Arrays.asList("kit_msg_a", "kit_msg_b"));

        Thread sender = new Thread(() -> {
            Message2 message = new Message2("kit_msg_a");
            message.put("k", "v");
            MessageCenter.getInstance().send(message);
            MessageCenter.getInstance().send(new Message2("kit_msg_other"));
        });
        sender.start();
        sender.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, onMain.messages.size());
        assertEquals("v", onMain.messages.get(0).payload.optString("k"));
        assertSame(Looper.getMainLooper().getThread(), onMain.threads.get(0));

        MessageCenter.getInstance().unregister(onMain, "kit_msg_a");
        MessageCenter.getInstance().send(new Message2("kit_msg_a"));
        MessageCenter.getInstance().send(new Message2("kit_msg_b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, onMain.messages.size());
        assertEquals("kit_msg_b", onMain.messages.get(1).name);

        MessageCenter.getInstance().unregister(onMain);
        MessageCenter.getInstance().send(new Message2("kit_msg_b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, onMain.messages.size());
    }
}
