/*
 * Helpers around PddHandler. They run a callable or runnable on a handler's thread and wait, with
 * an optional timeout. They also post a runnable with a what code, create a sub-business handler
 * thread, and format thread stacks.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.os.HandlerThread;
import android.os.Message;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils2 {

    /**
     * Runs callable on the handler's thread and waits for it. On that thread it runs inline, since
     * waiting on its own queue would never finish. Exceptions are rethrown wrapped in
     * RuntimeException. A timeout of 0 or less waits without limit. An interrupted wait returns
     * like a timeout and sets the thread's interrupt flag again.
     */
    public static <V> V invokeAtFrontWithTimeout(final PddHandler handler, final Callable<V> callable, long timeout, TimeUnit timeUnit) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Local holder classes let the anonymous Runnable write a result and an exception that
        // this thread reads after the latch is released.
        class ResultObj {
            public V value;
        }
        final ResultObj result = new ResultObj();
        class ExceptionObj {
            Exception exception;
        }
        final ExceptionObj exceptionObj = new ExceptionObj();
        final CountDownLatch latch = new CountDownLatch(1);
        handler.post("ThreadUtils#invokeAtFrontUninterruptiblyWithTimeout", new Runnable() {
            @Override
            public void run() {
                try {
                    result.value = callable.call();
                } catch (Exception e) {
                    exceptionObj.exception = e;
                }
                // Counted down after both success and a caught Exception, so the waiting thread is
                // released in either case.
                latch.countDown();
            }
        });
        try {
            if (timeout <= 0) {
                latch.await();
            } else if (!latch.await(timeout, timeUnit)) {
                Logger2.warn("ThreadUtils", "tryInvokeAtFrontUninterruptibly timeout");
            }
        } catch (InterruptedException e2) {
            Logger2.logException("ThreadUtils", e2);
            Thread.currentThread().interrupt();
        }
        // A recorded exception takes precedence over the result and is rethrown wrapped.
        if (exceptionObj.exception != null) {
            throw new RuntimeException(exceptionObj.exception);
        }
        return result.value;
    }

    /**
     * A timeout of 0 means the caller waits until the callable finishes.
     */
    public static <V> V invokeAtFront(final PddHandler handler, final Callable<V> callable) {
        return invokeAtFrontWithTimeout(handler, callable, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Adapts the Runnable to a Callable returning null, with the same inline, timeout and wrapping
     * behaviour.
     */
    public static void runAtFrontWithTimeout(final PddHandler handler, final Runnable runnable, long timeout, TimeUnit timeUnit) {
        invokeAtFrontWithTimeout(handler, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return runTask();
            }

            public Void runTask() {
                runnable.run();
                return null;
            }
        }, timeout, timeUnit);
    }

    public static void postWithWhat(PddHandler handler, final Runnable runnable, int what) {
        // The runnable is attached when the message is obtained; what is set before sending so the
        // code travels with it.
        Message message = handler.obtainMessage("ThreadUtils#post", runnable);
        message.what = what;
        handler.sendMessage("ThreadUtils#post", message);
    }

    public static HandlerThread createSubBizThread(SubThreadBiz subThreadBiz) {
        return ThreadPool.getInstance().createSubBizHandlerThread(subThreadBiz);
    }

    /**
     * Returns the top stack frame as a string, or "" for a null thread or an empty stack, as for a
     * thread not started or already ended. The full tab-joined stack is logged only when dump is
     * true.
     */
    public static String dumpThreadStack(Thread thread, boolean dump) {
        String title = "";
        if (thread != null) {
            StringBuilder sb = new StringBuilder();
            StackTraceElement[] stack = thread.getStackTrace();
            for (StackTraceElement element : stack) {
                sb.append("\t").append(element);
            }
            if (dump) {
                Logger2.info("ThreadUtils", "thread stack:" + sb);
            }

            if (stack.length > 0 && stack[0] != null) {
                title = stack[0].toString();
            }
        }
        return title;
    }

}
