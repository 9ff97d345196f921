/*
 * Queues and runs in-app banners for one activity, keeping one State that the listeners in this
 * package read and change. showMessage captures the root view and animations on first use.
 * scheduleShow then picks a delay from the current state and posts showNotification on the
 * handler. Each show builds a fresh GlobalNotificationView and slides it in, after which
 * ShowAnimationListener marks it S_SHOWING and posts a DisappearRunnable. A tap, an upward swipe
 * or that timer ends the banner.
 */
package com.valdanor.deliver.message.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.deliver.R;
import com.valdanor.deliver.message.entity.Message;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class GlobalNotificationViewHolder {

    Activity activity;
    private GlobalNotificationView notificationView;
    //父View
    private ViewGroup rootView;
    /**
     * Runs every delayed show, timed hide and view removal; a swipe clears everything queued on
     * it.
     */
    Handler handler;

    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Milliseconds a banner stays after sliding in. It starts at 2000 and keeps the last duration
     * a message supplied, for later messages too.
     */
    long displayDuration;

    State state;
    //距离状态栏的距离
    private int topMargin;

    public GlobalNotificationViewHolder(Activity activity) {
        handler = ThreadPool.getInstance().newMainHandler2(ThreadBiz.Tool, "GlobalNotificationViewHolder");
        displayDuration = 2000;
        bindActivity(activity);
    }

    /**
     * Rebinding resets the state to S_HIDE, so the next message shows without delay, while
     * rootView and the animations are kept.
     */
    public void bindActivity(Activity activity) {
        this.activity = activity;
        state = new State();
        state.setShowState(State.S_HIDE);
    }


    /**
     * Mutable record of the show state and of the moment the banner last finished sliding in,
     * which scheduleShow uses to time the next banner.
     */
    public static class State {
        // 入场动画进行中，尚未展示完成
        public static final int S_NOT_SHOW = 0;
        // 正在展示
        public static final int S_SHOWING = 1;
        // 隐藏中
        public static final int S_HIDING = 2;
        // 已经隐藏
        public static final int S_HIDE = 3;

        //消息的展示状态
        private int showState;
        //消息的展示时间
        private long showTime;
        //显示震动的时间
        private long vibratorTime;

        public int getShowState() {
            return showState;
        }

        public void setShowState(int showState) {
            this.showState = showState;
        }

        public long getShowTime() {
            return showTime;
        }

        public void setShowTime(long showTime) {
            this.showTime = showTime;
        }

        @Override
        public String toString() {
            return "State{" +
                    "showState=" + showState +
                    ", showTime=" + showTime +
                    ", vibratorTime=" + vibratorTime +
                    '}';
        }
    }


    public void showMessage(Message msg, ViewGroup parent, TitanPushMessage titanPushMsg, int topMargin) {
        if (parent != null) {
            // Only the first non-null parent is kept, with its topMargin, so later calls passing
            // another parent still attach banners to the first one.
            if (rootView == null) {
                rootView = parent;
                this.topMargin = topMargin;
                Context context = parent.getContext();
                // Both animations are loaded once and shared by every banner, so their listeners
                // are replaced on each show or hide.
                showAnimation = AnimationUtils.loadAnimation(context, R.anim.top_slide_down);
                hideAnimation = AnimationUtils.loadAnimation(context, R.anim.top_slide_up);
            }
            scheduleShow(msg);
            PLog.i(GlobalNotificationViewHolder.class.getSimpleName(), "showMsg");
        } else {
            PLog.i(GlobalNotificationViewHolder.class.getSimpleName(), "rootView is null");
        }
    }

    /**
     * 根据当前消息展示的状态安排展示任务
     *
     * @param message 当前需要展示的消息
     */
    private void scheduleShow(Message message) {

        // Each banner gets a 2500 ms slot. During the slide-in the next banner waits the full 2500
        // ms, and when hidden or hiding it shows at once. While showing, it waits out the rest of
        // the slot, e.g. a banner shown 1000 ms ago gives a 1500 ms delay. A negative difference,
        // or one over 2500, shows at once, and an unlisted state posts nothing.
        switch (state.getShowState()) {
            //如果消息在正常状态，则重新计时2500ms然后展示消息展示消息
            case State.S_NOT_SHOW:
                postShow(2500, message);
                break;
            case State.S_HIDE:
            case State.S_HIDING:
                //如果处于终态，不管什么时机，直接根据情况下一条消息
                postShow(0, message);
                break;
            case State.S_SHOWING:
                long diff = TimeStamp.getRealLocalTimeV2() - state.getShowTime();
                if (diff <= 2500 && diff >= 0) {
                    postShow(2500 - diff, message);
                } else {
                    postShow(0, message);
                }
                break;
        }


    }


    /**
     * Each call posts its own runnable, so several waiting messages can queue and each one builds
     * its own banner when it runs.
     */
    private void postShow(long time, final Message message) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                showNotification(message);
            }
        }, time);
    }


    /**
     * 展示消息
     */
    private void showNotification(final Message message) {

        PLog.i(GlobalNotificationViewHolder.class.getSimpleName(),
                ("Build GlobalNotificationViewNew"));
        // The banner is attached to rootView by its constructor before the slide-in starts.
        notificationView = new GlobalNotificationView(rootView, topMargin);

        final View parent = notificationView.getView();
        //设置通知view的swipe动作
        bindSwipeGesture(parent.getContext(), notificationView.getView());
        if (message != null && message.duration != null) {
            displayDuration = message.duration;
        }

        // The listener is set before startAnimation, so that its onAnimationStart binds the text
        // and tap handler of this banner.
        showAnimation.setAnimationListener(
                new ShowAnimationListener(this, notificationView, message, parent));
        parent.startAnimation(showAnimation);
        state.setShowState(State.S_NOT_SHOW);
    }

    /**
     * @param view 要执行消失动画的view
     */
    void dismissView(final View view) {
        // A banner already made GONE by a tap is not animated again, which also turns a late
        // DisappearRunnable into a no-op.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.clearAnimation();
        view.startAnimation(hideAnimation);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The state reaches S_HIDE only when the slide-out ends, and removal is posted to
                // the handler so it runs outside the animation callback.
                state.setShowState(State.S_HIDE);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //移除view
                        rootView.removeView(view);
                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Set right away, so a message arriving during the slide-out is scheduled with no delay.
        state.setShowState(State.S_HIDING);
    }


    /**
     * 监听用户滑动屏幕，触发消息消失的动作
     */
    private void bindSwipeGesture(Context context, final View target) {
        final GestureDetector detector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    // GestureDetector gives distanceY as previous minus current position, so a
                    // positive value means the finger moved up. It must exceed the horizontal move
                    // and also 4 dp within one scroll event.
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
                        //向上滑动的距离大于向左滑动的距离，触发上滑清理
                        if (Math.abs(distanceY) > Math.abs(distanceX)
                                && distanceY > ScreenUtil.dip2px(4.0F)) {
                            PLog.i(GlobalNotificationViewHolder.this.getClass().getSimpleName(),
                                    state.toString());
                            if (state.getShowState() == State.S_SHOWING) {
                                state.setShowState(State.S_HIDING);
                                // Clearing the handler cancels the pending DisappearRunnable and
                                // also any show already queued for a waiting message.
                                handler.removeCallbacksAndMessages(null);
                                dismissView(target);
                            }
                        }
                        return true;
                    }
                });
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return detector.onTouchEvent(motionEvent);
            }
        });
    }


    final boolean isActivityAlive() {
        if (activity != null) {
            // Before API 18 the destroyed check is skipped and the activity is treated as alive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return !activity.isDestroyed();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty URLs are ignored; any other URL goes to UrlRouter with the given activity.
     */
    synchronized void openUrl(Activity activity, String url) {
        if (!TextUtils.isEmpty(url)) {
            UrlRouter.getInstance().open(activity, url);
        }
    }


}
