/*
 * Runs a countdown toward a deadline on the main thread and reports each tick and the finish to a
 * listener, making the view visible when started. startWithInterval sets the tick period and sends
 * the first message at once. Each handled message posts notifyTick, which either finishes and
 * stops or, while the view is attached, calls start to queue the next message one interval later.
 * Attach, detach and window visibility changes restart or stop the chain from the stored deadline.
 * Deadlines may be given in seconds or milliseconds; the callback converts them to milliseconds.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;

public class CountDownTextView extends TextView {
    /**
     * Read once when the class loads; when set, stop also drops the handler, so the next start
     * creates a new one.
     */
    private static final boolean enableQuitHandlerThread =
        AbTestManager.getAbTest().isFlowControl("ab_base_ui_enable_quit_handler_thread_5700", false);
    private PddHandler handler;

    /**
     * Stays zero until startWithInterval runs, so calling start alone does nothing before that.
     */
    private long intervalMillis = 0;

    /**
     * Deadline exactly as passed in, with -1 meaning none. start ignores -1, so attach and
     * visibility changes after a finish do not restart anything.
     */
    private long endTime = -1;
    private CountDownHandlerCallback handlerCallback;
    private CountDownCallback countDownListener;

    /**
     * The deadline is reached when the target is not after now: onFinish, then stop. Otherwise the
     * next tick is queued, while the view is attached, before onTick runs.
     */
    private void notifyTick(long targetTime, long nowTime) {
        if (targetTime <= nowTime) {
            endTime = -1;
            if (countDownListener != null) {
                countDownListener.onFinish();
            }
            stop();
        } else {
            if (isAttachedToWindow()) {
                // The message just handled has usually left the queue, so hasMessages(0) is false
                // and start queues the next tick.
                start(endTime);
            }
            if (countDownListener != null) {
                countDownListener.onTick(targetTime, nowTime);
            }
        }
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start(long endTime) {
        // Refuses a second chain: while message 0 is pending, the call is ignored, even if it
        // carries a new end time.
        if (endTime != -1 && intervalMillis > 0 && (handler == null || !handler.hasMessages(0))) {
            if (handlerCallback == null) {
                handlerCallback = new CountDownHandlerCallback(this);
            }
            if (handler == null) {
                handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI, handlerCallback);
            }
            this.endTime = endTime;
            setVisibility(VISIBLE);
            handlerCallback.setTargetTime(endTime);
            // The first tick comes one interval after start, whereas startWithInterval sends it
            // immediately.
            handler.sendEmptyMessageDelayed("CountDownTextView#start", 0,
                intervalMillis);
        }
    }


    public void startWithInterval(long endTime, long intervalMillis) {
        if (endTime != -1 && intervalMillis > 0 && (handler == null || !handler.hasMessages(0))) {
            if (handlerCallback == null) {
                handlerCallback = new CountDownHandlerCallback(this);
            }
            if (handler == null) {
                handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI, handlerCallback, true);
            }
            this.endTime = endTime;
            this.intervalMillis = intervalMillis;
            setVisibility(VISIBLE);
            handlerCallback.setTargetTime(endTime);
            handler.sendEmptyMessage("CountDownTextView#start", 0);
        }
    }

    @Deprecated
    public void stop() {
        // Does nothing unless a tick is pending, so the handler is only dropped in that case.
        if (handler != null && handler.hasMessages(0)) {
            handler.removeMessages(0);
            if (enableQuitHandlerThread) {
                handler = null;
            }
        }
    }

    static class CountDownHandlerCallback implements PddHandler.HandleCallback {
        /**
         * Weak, so queued messages do not keep the view reachable; once the view is collected,
         * handleMessage returns and the chain ends.
         */
        WeakReference<CountDownTextView> viewRef;
        private long targetTime;

        public CountDownHandlerCallback(CountDownTextView view) {
            this.viewRef = new WeakReference<>(view);
        }


        // values of at least one year in milliseconds are treated as milliseconds
        public boolean isMillis(long targetTime) {
            // One year in milliseconds is 31,536,000,000. A value of 2,000,000,000 divides to 0
            // and is multiplied by 1000, while 2,000,000,000,000 divides to 63 and is kept.
            return targetTime / (365 * 24 * 3600000L) > 0;
        }

        public void setTargetTime(long targetTime) {
            this.targetTime = !isMillis(targetTime) ? targetTime * 1000 : targetTime;
        }

        @Override
        public void handleMessage(Message msg) {
            final CountDownTextView view = this.viewRef.get();
            if (view == null || msg.what != 0) {
                return;
            }
            // Time is sampled here, before the post, so notifyTick compares against the moment the
            // message was handled rather than when the posted task runs.
            final long nowTime = NullUnboxGuard.unboxLong(TimeStamp.getRealLocalTime());

            ThreadPool.getInstance().getMainHandler(ThreadBiz.PddUI).post("CountDownTextView#handleMessage", new NoLogRunnable() {

                @Override
                public void run() {
                    if (view != null) {
                        view.notifyTick(targetTime, nowTime);
                    }
                }
            });
        }
    }


    public void setCountDownListener(CountDownCallback listener) {
        this.countDownListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes only when a deadline is stored and no tick is already pending.
        start(endTime);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // Becoming visible again resumes from the stored deadline; any other visibility pauses
            // ticking.
            start(endTime);
        } else {
            stop();
        }
    }
}
