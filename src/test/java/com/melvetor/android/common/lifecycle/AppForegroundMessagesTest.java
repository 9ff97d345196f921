package com.melvetor.android.common.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.valdanor.pinduoduo.appstate.AppStateRegistry;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppForegroundMessagesTest {

    @Test
    public void onlyActivityStartingAndStoppingSendsFrontAndBack() {
        // Registered as DeliverApplicationLike.onCreate does.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance());
        final List<String> received = new ArrayList<>();
        final List<String> listenerEvents = new ArrayList<>();
        MessageReceiver receiver = new MessageReceiver() {
            @Override
            public void onReceive(Message2 message) {
                assertTrue(message.payload.has("foreground_state_change_timestamp"));
                received.add(message.name);
            }
        };
        MessageCenter.getInstance().register(receiver, Arrays.asList("app_go_to_front_4750", "app_go_to_back_4750"));
        AppStateRegistry.register(new AppStateListener() {
            @Override
            public void onAppFront() {
                listenerEvents.add("front");
            }

            @Override
            public void onAppBackground() {
                listenerEvents.add("back");
            }
        });

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("app_go_to_front_4750"), received);
        assertTrue(AppStateRegistry.isForeground());

        controller.resume().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("app_go_to_front_4750", "app_go_to_back_4750"), received);
        assertEquals(Arrays.asList("front", "back"), listenerEvents);
        assertFalse(AppStateRegistry.isForeground());
        MessageCenter.getInstance().unregister(receiver);
    }
}
