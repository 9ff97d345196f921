/*
 * ViewSwitcher holding a CountDownTimer that is cancelled when the view leaves the window and
 * started again when it is attached. Two flags gate the restart: pauseTimer sets paused only if a
 * timer exists, and resumeTimer starts the timer only while both paused and attached are true.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.os.CountDownTimer;
import android.widget.ViewSwitcher;

/**
 * 带计时器的ViewSwitcher，脱离窗口时暂停计时，重新附着时恢复
 */
public class TimerViewSwitcher extends ViewSwitcher {
    protected CountDownTimer timer;
    private boolean paused;
    private boolean attached;

    public CountDownTimer getTimer() {
        return timer;
    }

    public void setTimer(CountDownTimer timer) {
        this.timer = timer;
    }

    protected TimerViewSwitcher() {
        super(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        pauseTimer();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        resumeTimer();
    }

    /**
     * 暂停计时
     */
    public void pauseTimer() {
        if (timer != null) {
            timer.cancel();
            paused = true;
        }
    }

    /**
     * 继续计时
     */
    public void resumeTimer() {
        if (timer != null && paused && attached) {
            // CountDownTimer.start begins a fresh countdown of the full duration, so a resume does
            // not continue from the point where cancel stopped it.
            timer.start();
            paused = false;
        }
    }
}
