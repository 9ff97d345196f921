package com.valdanor.pinduoduo.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolSchedulingTest {

    private static class Probe implements Runnable {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Thread> thread = new AtomicReference<>();
        volatile long ranAtNanos;

        @Override
        public void run() {
            thread.set(Thread.currentThread());
            ranAtNanos = System.nanoTime();
            done.countDown();
        }

        Thread awaitThread() throws InterruptedException {
            assertTrue("task did not run", done.await(5, TimeUnit.SECONDS));
            return thread.get();
        }
    }

    @Test
    public void backgroundTasksRunOnPoolThreadsAndUiTasksOnMainLooper() throws Exception {
        ThreadPool pool = ThreadPool.getInstance();
        Thread mainThread = Looper.getMainLooper().getThread();

        Probe io = new Probe();
        pool.ioTask(ThreadBiz.Network, "test#io", io);
        assertNotEquals(mainThread, io.awaitThread());

        Probe compute = new Probe();
        pool.computeTask(ThreadBiz.Tool, "test#compute", compute);
        assertNotEquals(mainThread, compute.awaitThread());

        Probe delayed = new Probe();
        long postedAt = System.nanoTime();
        pool.delayTask(ThreadBiz.Tool, "test#delay", delayed, 300);
        assertFalse(delayed.done.await(100, TimeUnit.MILLISECONDS));
        assertNotEquals(mainThread, delayed.awaitThread());
        assertTrue(TimeUnit.NANOSECONDS.toMillis(delayed.ranAtNanos - postedAt) >= 300);

        Probe ui = new Probe();
        pool.uiTask(ThreadBiz.Tool, "test#ui", ui);
        assertNull("uiTask must wait for the main looper", ui.thread.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mainThread, ui.awaitThread());

        PddHandler mainHandler = HandlerBuilder.getMainHandler(ThreadBiz.HX);
        assertEquals(Looper.getMainLooper(), mainHandler.getLooper());
        Probe posted = new Probe();
        mainHandler.post("test#main", posted);
        assertNull(posted.thread.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mainThread, posted.awaitThread());

        assertNotNull(HandlerBuilder.shareHandler(ThreadBiz.BS).getLooper());
        assertNotEquals(Looper.getMainLooper(), HandlerBuilder.shareHandler(ThreadBiz.BS).getLooper());
    }

    @Test
    public void cancelledWaitingTaskEndsItsFuture() throws Exception {
        SmartExecutor executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.Goods);
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        executor.execute("test#busy", () -> {
            running.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(running.await(5, TimeUnit.SECONDS));
        Probe waiting = new Probe();
        Future<?> future = executor.submit("test#waiting", waiting);

        executor.cancelWaitingTasks();
        release.countDown();

        try {
            future.get(5, TimeUnit.SECONDS);
            fail("the cancelled task's future still waits");
        } catch (CancellationException expected) {
        }
        assertNull(waiting.thread.get());
    }

    @Test
    public void subBizThreadQuitsWithItsLastScenarioAfterAFlagDestroy() throws Exception {
        ThreadPool pool = ThreadPool.getInstance();
        pool.getSubBizHandlerThread(SubThreadBiz.Test, "first");
        pool.destroySubBizHandlerThread(SubThreadBiz.Test, true);

        HandlerThread thread = pool.getSubBizHandlerThread(SubThreadBiz.Test, "second");
        pool.destroySubBizHandlerThread(SubThreadBiz.Test, "second");

        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
