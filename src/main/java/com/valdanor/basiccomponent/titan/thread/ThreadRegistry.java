package com.valdanor.basiccomponent.titan.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.valdanor.core.log.Logger2;

/**
 * The threads titan runs its work on. Thread 0 is the services thread (native callbacks and
 * TitanLogic), thread 1 the background thread; push handlers get their own thread, and
 * createCustomThread starts one more for a single owner.
 */
public class ThreadRegistry {
    private static final String TAG = "Titan.ThreadRegistry";
    public static final int THREAD_BACKGROUND = 1;

    private static final Object lock = new Object();
    private static final HandlerThread[] registered = new HandlerThread[2];
    private static final String[] names = {"Titan#Services", "Titan#Background"};
    private static Handler mainHandler;
    private static Handler pushHandler;
    private static Handler backgroundHandler;
    private static int customCount = 0;

    /**
     * Receives the messages sent to a handler from attachHandler(int, Callback).
     */
    public interface Callback {
        void handleMessage(Message msg);
    }

    private static Looper looperOf(int threadId) {
        if (threadId < 0 || threadId >= registered.length) {
            throw new IllegalArgumentException("unknown titan thread " + threadId);
        }
        synchronized (lock) {
            if (registered[threadId] == null) {
                HandlerThread thread = new HandlerThread(names[threadId]);
                thread.start();
                registered[threadId] = thread;
            }
            return registered[threadId].getLooper();
        }
    }

    public static Handler attachHandler(int threadId) {
        return new Handler(looperOf(threadId));
    }

    public static Handler attachHandler(int threadId, final Callback callback) {
        return new Handler(looperOf(threadId)) {
            @Override
            public void handleMessage(Message msg) {
                if (callback != null) {
                    callback.handleMessage(msg);
                }
            }
        };
    }

    public static Handler attachHandler(HandlerThread thread) {
        return new Handler(thread.getLooper());
    }

    public static HandlerThread createCustomThread() {
        String name;
        synchronized (lock) {
            name = "Titan#Custom-" + (++customCount);
        }
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    public static void dispatchInMainThread(Runnable runnable) {
        synchronized (lock) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }

    public static void dispatchInPushHandlerThread(Runnable runnable) {
        synchronized (lock) {
            if (pushHandler == null) {
                HandlerThread thread = new HandlerThread("Titan#PushHandler");
                thread.start();
                pushHandler = new Handler(thread.getLooper());
            }
        }
        pushHandler.post(runnable);
    }

    public static void dispatchToBackgroundThread(Runnable runnable, long delayMs) {
        synchronized (lock) {
            if (backgroundHandler == null) {
                backgroundHandler = new Handler(looperOf(THREAD_BACKGROUND));
            }
        }
        if (!backgroundHandler.postDelayed(runnable, Math.max(0, delayMs))) {
            Logger2.e(TAG, "dispatchToBackgroundThread failed");
        }
    }

    public static void dispatchToBackgroundThread(Runnable runnable) {
        dispatchToBackgroundThread(runnable, 0);
    }
}
