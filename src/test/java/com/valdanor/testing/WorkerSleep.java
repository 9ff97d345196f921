package com.valdanor.testing;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep on a worker thread waits, as on a device (the remote config's pauses before it
 * fetches a refused file again, FrozenCvTracker and RetryBackoff), where Robolectric's clock would
 * jump ahead for every thread and fire the main thread's timers early (the splash's one-second
 * window). On the main thread a sleep still moves the clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class WorkerSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Resetter
    public static void reset() {
        ShadowPausedSystemClock.reset();
    }
}
