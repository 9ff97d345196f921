package com.valdanor.pinduoduo.basekit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanor.pinduoduo.basekit.message.thread.ReceiveOn;
import com.valdanor.pinduoduo.basekit.message.thread.ThreadMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    static class Recorder implements MessageReceiver {
        final List<Message2> messages = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        final CountDownLatch latch = new CountDownLatch(2);

        @Override
        public void onReceive(Message2 message) {
            messages.add(message);
            threads.add(Thread.currentThread());
            latch.countDown();
        }
    }

    static class BackgroundRecorder extends Recorder {
        @ReceiveOn(ThreadMode.BACKGROUND)
        @Override
        public void onReceive(Message2 message) {
            super.onReceive(message);
        }
    }

    @Test
    public void registeredReceiverGetsNamedMessageOnItsThreadUntilUnregistered() throws Exception {
        Recorder onMain = new Recorder();
        BackgroundRecorder inBackground = new BackgroundRecorder();
        MessageCenter.getInstance().register(onMain, Arrays.asList("kit_msg_a", "kit_msg_b"));
        MessageCenter.getInstance().register(inBackground, "kit_msg_a");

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

        // Sent from the main thread, the background receiver gets it on another thread.
        MessageCenter.getInstance().send(new Message2("kit_msg_a"));
        assertTrue(inBackground.latch.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), inBackground.threads.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, onMain.messages.size());

        MessageCenter.getInstance().unregister(onMain);
        MessageCenter.getInstance().unregister(inBackground, "kit_msg_a");
        MessageCenter.getInstance().send(new Message2("kit_msg_b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, onMain.messages.size());
    }
}
