/*
 * Uses reflection to replace two static lists inside the framework class android.app.QueuedWork
 * with proxies that keep queued work off the calling thread. install runs once per process on O
 * and later: it reads QueuedWork's handler looper and its lock, then wraps sFinishers in
 * ProxyFinishersList and sWork in ProxyWorkList, both while holding that lock. The work proxy
 * hands pending Runnables to a Handler on QueuedWork's own looper and reports itself empty. The
 * finisher proxy accepts additions and removals but never gives an entry to poll.
 */
package com.valdanor.pinduoduo.apm.avoid;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class QueuedWorkHook {

    /**
     * Looper of QueuedWork's handler thread; ProxyWorkList posts deferred work to it.
     */
    private static Looper looper;
    /**
     * Read from QueuedWork.sLock; both list swaps synchronize on it.
     */
    private static Object lock;
    private static Field sWorkField;
    private static boolean installed = false;

    public static synchronized void install() {
        if (installed) {
            ApmLogger.debug("Papm.Avoid.ANR", "has init, return.");
            return;
        }
        // Set before the version check and the reflection, so a skipped or failed install is never
        // retried.
        installed = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ApmLogger.debug("Papm.Avoid.ANR", "os version < O, return.");
            return;
        }
        try {
            Class QueuedWorkCls = Class.forName("android.app.QueuedWork");
            Method method = QueuedWorkCls.getDeclaredMethod("getHandler");
            method.setAccessible(true);
            Handler handler = (Handler) method.invoke(null);
            looper = handler.getLooper();

            Field lockField = QueuedWorkCls.getDeclaredField("sLock");
            lockField.setAccessible(true);
            lock = lockField.get(null);

            synchronized (lock) {
                Field sFinishersField = QueuedWorkCls.getDeclaredField("sFinishers");
                sFinishersField.setAccessible(true);
                LinkedList<Runnable> sFinishers = (LinkedList<Runnable>) sFinishersField.get(null);
                sFinishersField.set(null, new ProxyFinishersList<Runnable>(sFinishers));
            }

            sWorkField = QueuedWorkCls.getDeclaredField("sWork");
            if (proxySWork()) {
                ApmLogger.debug("Papm.Avoid.ANR", "proxy sWork success.");
            }
        } catch (Throwable t) {
            ApmLogger.debug("Papm.Avoid.ANR", "init fail.", t);
        }
    }

    /**
     * Wraps the current sWork list unless it is null or already a proxy, and returns true only
     * when a new wrapper was installed. ProxyWorkList.size calls it again, so a plain list put
     * back into the field gets wrapped again.
     */
    private static boolean proxySWork() {
        try {
            if (sWorkField == null) {
                ApmLogger.debug("Papm.Avoid.ANR", "proxy sWork sWork Field is null.");
                return false;
            }
            synchronized (lock) {
                sWorkField.setAccessible(true);
                LinkedList<Runnable> sWork = (LinkedList<Runnable>) sWorkField.get(null);
                if (sWork == null || sWork instanceof ProxyWorkList) {
                    return false;
                }
                ProxyWorkList<Runnable> workList = new ProxyWorkList<>(sWork, looper);
                sWorkField.set(null, workList);
                return true;
            }
        } catch (Throwable t) {
            ApmLogger.debug("Papm.Avoid.ANR", "proxy sWork fail.", t);
            return false;
        }
    }

    static class ProxyWorkList<T> extends LinkedList<T> {

        private final LinkedList<T> delegate;

        private final Handler handler;

        public ProxyWorkList(LinkedList<T> delegate, Looper looper) {
            this.delegate = delegate;
            this.handler = new Handler(looper);
        }

        @Override
        public Object clone() {
            // Below S, a copy request moves the real list's work onto the handler thread and
            // returns an empty list, so the code iterating the copy runs nothing itself. From S
            // on, a real copy is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                dispatchPending();
                return new LinkedList<T>();
            }
            return delegate.clone();
        }

        // Moves queued work onto the QueuedWork handler thread instead of running it on the caller.
        private void dispatchPending() {
            if (SafeCollections.size(delegate) == 0) {
                return;
            }

            // The snapshot is taken before clearing, so the posted Runnable runs exactly the tasks
            // present now, in insertion order; tasks added later wait for the next dispatch.
            LinkedList<T> pending = (LinkedList<T>) delegate.clone();
            delegate.clear();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Runnable r : (LinkedList<Runnable>) (LinkedList<?>) pending) {
                        r.run();
                    }
                }
            });
        }

        @Override
        public boolean add(T t) {
            return delegate.add(t);
        }

        @Override
        public int size() {
            // From S on, a size request moves work to the handler thread, rewraps sWork if needed
            // and reports 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                dispatchPending();
                QueuedWorkHook.proxySWork();
                return 0;
            } else {
                return SafeCollections.size(delegate);
            }
        }

        @Override
        public void clear() {
            delegate.clear();
        }

        @Override
        public boolean isEmpty() {
            // Reports empty whatever the delegate holds.
            return true;
        }
    }

    static class ProxyFinishersList<T> extends LinkedList<T> {

        private final LinkedList<T> delegate;

        public ProxyFinishersList(LinkedList<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public T poll() {
            ApmLogger.debug("Papm.Avoid.ANR", "ProxyFinishersList poll.");
            return null;
        }

        @Override
        public boolean add(T t) {
            return delegate.add(t);
        }

        @Override
        public boolean remove(Object object) {
            return delegate.remove(object);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }
}
