package com.valdanor.pinduoduo.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    @Test
    public void knowsTheResumedActivity() {
        // Registered as DeliverApplicationLike.onCreate does.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityTracker.getInstance());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), ActivityTracker.getInstance().getTopActivity());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), ActivityTracker.getInstance().getTopActivity());
        assertSame(first.get(), ActivityTracker.getInstance().getPreviousActivity());

        second.pause().stop().destroy();
        assertSame(first.get(), ActivityTracker.getInstance().getTopActivity());
        first.pause().stop().destroy();
        assertNull(ActivityTracker.getInstance().getTopActivity());
    }
}
