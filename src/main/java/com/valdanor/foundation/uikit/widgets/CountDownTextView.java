/*
 * Runs a periodic countdown toward an end time on a TextView and reports it through a
 * CountDownListener. Ticks are messages to a CountDownHandler whose looper is a background
 * HandlerThread shared by every instance. Each message reads the current time there and posts
 * dispatchTick to the UI thread, which either finishes or queues the next tick. endTime is -1 when
 * idle; attaching or a visible window resumes from it, while detaching or a hidden window removes
 * pending messages without clearing it.
 */
package com.valdanor.foundation.uikit.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CountDownTextView extends TextView {

    /**
     * Started threads by name, guarded by the map's own lock and never quit here, so all views
     * share one looper.
     */
    private static final HashMap<String, HandlerThread> handlerThreads = new HashMap();

    private CountDownListener countDownListener = null;
    private long intervalMillis = 0;
    /**
     * -1 means no countdown; otherwise it holds the caller's value, seconds or milliseconds, which
     * only the handler converts.
     */
    private long endTime = -1;

    private final CountDownHandler handler;

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new CountDownHandler(this);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new CountDownHandler(this);
    }

    /**
     * Lookup and creation happen under the map lock, so concurrent constructors cannot start two
     * threads for one name.
     */
    private static final HandlerThread getHandlerThread(String threadName) {
        synchronized (handlerThreads) {
            HandlerThread handlerThread = SafeCollections.get(handlerThreads, threadName);
            if (handlerThread == null) {
                handlerThread = new HandlerThread(threadName);
                handlerThread.start();
                SafeCollections.put(handlerThreads, threadName, handlerThread);
            }
            return handlerThread;
        }
    }

    /**
     * Runs on the UI thread, posted through uiTask from the handler. When the target has been
     * reached, onFinish fires once and any pending tick is removed. Otherwise the next tick is
     * queued, while the view is attached, before onTick runs.
     */
    private void dispatchTick(long targetTime, long nowTime) {
        if (targetTime <= nowTime) {
            endTime = -1;
            if (this.countDownListener != null) {
                this.countDownListener.onFinish();
            }
            stopCountDown();
            return;
        }

        // Queues the next tick one interval later; this works because the message being handled is
        // no longer pending, so hasMessages(0) is false.
        if (isAttachedToWindow()) {
            startCountDown(endTime);
        }

        if (this.countDownListener != null) {
            this.countDownListener.onTick(targetTime, nowTime);
        }
    }

    /**
     * 开启倒计时,使用已设置的间隔
     * @param end_ms 结束时间
     */
    public void startCountDown(long end_ms) {
        // Ignored while a tick is pending, so calls never stack messages; intervalMillis must
        // already be positive from startCountDownWithInterval, else nothing starts. The first tick
        // comes one interval later.
        if (end_ms != -1 && handler != null && intervalMillis > 0 && !handler.hasMessages(0)) {
            endTime = end_ms;
            setVisibility(VISIBLE);
            handler.setTarget(end_ms);
            handler.sendEmptyMessageDelayed(0, intervalMillis);
        }
    }

    /**
     * 开启倒计时
     *
     * @param end_ms 结束时间（秒或毫秒）
     * @param interval 间隔
     */
    public void startCountDownWithInterval(long end_ms, long interval) {
        // Unlike startCountDown, the first tick is sent at once. A pending tick makes the whole
        // call a no-op, so a new end time needs stopCountDown first.
        if (end_ms != -1 && handler != null && interval > 0 && !handler.hasMessages(0)) {
            endTime = end_ms;
            intervalMillis = interval;
            setVisibility(VISIBLE);
            handler.setTarget(end_ms);
            handler.sendEmptyMessage(0);
        }
    }

    @Deprecated
    public void stopCountDown() {
        // endTime is kept, so a later attach or visibility change can resume.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
    }

    public void setCountDownListener(CountDownListener listener) {
        this.countDownListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopCountDown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Resumes from the stored endTime. If no countdown was started or it has finished,
        // endTime is -1 and this does nothing.
        startCountDown(endTime);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == VISIBLE) {
            startCountDown(endTime);
        } else {
            stopCountDown();
        }
    }

    static class CountDownHandler extends Handler {
        /**
         * Weak, so messages queued on the long-lived shared thread do not keep the view alive;
         * once the view is collected its messages are dropped.
         */
        WeakReference<CountDownTextView> viewRef;
        private long targetMillis;

        public CountDownHandler(CountDownTextView view) {
            super(getHandlerThread("CountDownTextView").getLooper());
            viewRef = new WeakReference(view);
        }

        /**
         * Example: 1,700,000,000 / 31,536,000,000 is 0, so setTarget multiplies it by 1000;
         * 1,700,000,000,000 gives 53 and is kept as milliseconds. Zero and negative values count
         * as seconds.
         */
        public boolean isMillis(long end_tm) {
            long millis = 31536000000L;
            return end_tm / millis > 0;
        }

        public void setTarget(long end_tmm) {
            targetMillis = isMillis(end_tmm) ? end_tmm : end_tmm * 1000;
        }

        @Override
        public void handleMessage(Message msg) {
            final CountDownTextView view = viewRef.get();
            if (view != null && msg.what == 0) {
                // 捕获当前时间
                final long nowTime = TimeStamp.getRealLocalTimeV2();

                // nowTime is fixed on the handler thread, while run reads targetMillis only when
                // it executes on the UI thread.
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "CountDownTextView#handleMessage", new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            view.dispatchTick(targetMillis, nowTime);
                        }
                    }
                });
            }
        }
    }
}
