/*
 * Drives one splash attempt from the request to the end of its countdown and reports each outcome
 * to a SplashControllerListener. start hands the request to a SplashManager, whose result codes
 * arrive in onSplashResult and are mapped to listener calls. Only a ready result that the listener
 * accepts starts a once-per-second countdown on a main-thread handler, with its length taken from
 * the response. state records the phase: 0 after construction, 1 while requesting, 2 while
 * counting and 3 once finished.
 */
package com.valdanor.deliver.splash;

import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;

public class SplashController implements SplashResultListener {

    private static final String TAG = "SplashController";

    private SplashControllerListener listener;
    private SplashManager manager;

    private long timeoutMillis;
    private PddHandler timerHandler;
    private TimerHandler timerCallback;

    private int state;

    public SplashController(SplashControllerListener listener) {
        state = 0;
        // Replaced by showTime * 1000 in the ready path before TimerHandler copies it.
        timeoutMillis = 3000L;
        this.listener = listener;
        this.manager = new SplashManager();
    }

    /**
     * A flow-control flag forces a request. Otherwise a request is made only once the local time
     * is past the cached frequency time: with 1000 cached, a time of 1500 gives true and 1000
     * gives false.
     */
    public static boolean shouldRequestSplash() {
        if (AbTestManager.getAbTest().isFlowControl("ab_splash_must_request", false)) {
            return true;
        }
        long frequencyTime = SplashFrequencyCache.getSplashFrequencyTime();
        long currentTime = TimeStamp.getRealLocalTimeV2();
        PLog.i(TAG, "--splash--, frequencyTime: " + frequencyTime +
                ", currentTime:" + currentTime);
        return currentTime > frequencyTime;
    }

    public static boolean isSplashEnabled() {
        return AbTestManager.getAbTest().isFlowControl("ab_splash_open_or_close", true);
    }

    public void start(AppCompatActivity activity) {
        setState(1);
        manager.requestSplash(activity, this);
    }

    private void setState(int state) {
        this.state = state;
    }

    @Override
    public void onSplashResult(int code, SplashConfigEntity data, int apiCode) {
        PLog.i(TAG, "--splash--, code=" + code + ", apiCode=" + apiCode);
        handleResult(code, data);
    }

    // code: 0 开屏可展示, 1 请求超时, 2 请求失败或资源不可用, 3 不展示开屏
    private void handleResult(int code, SplashConfigEntity data) {
        // Maps manager codes to listener calls. Code 2 becomes status 3, code 3 becomes status 2,
        // and a timeout goes to onRequestFailed. A ready result that the listener rejects becomes
        // status 5. Each of these branches except the accepted one sets state 3.
        switch (code){
            case 2:{
                setState(3);
                listener.onStatusChanged(3);
                break;
            }
            case 1:{
                setState(3);
                listener.onRequestFailed();
                break;
            }
            case 3: {
                setState(3);
                listener.onStatusChanged(2);
                break;
            }
            case 0: {
                if (listener.canShowSplash(data)) {
                    // Must run before startTimer, because TimerHandler copies timeoutMillis when
                    // it is first created; a showTime of 3 gives 3000.
                    timeoutMillis = data.getSbConfig().showTime * 1000L;
                    setState(2);
                    startTimer();
                } else {
                    setState(3);
                    listener.onStatusChanged(5);
                }
                break;
            }
        }
    }

    private void startTimer() {
        timerHandler = ThreadPool.getInstance().newMainHandler(ThreadBiz.Startup, getTimerCallback());
        timerHandler.sendEmptyMessageDelayed("splash#handleCallback", 1,
                1000L);
    }

    /**
     * Built once and cached, so the remaining time is fixed by whatever timeoutMillis was when the
     * first countdown started.
     */
    private TimerHandler getTimerCallback() {
        if (timerCallback == null){
            timerCallback = new TimerHandler(this);
        }
        return timerCallback;
    }

    static class TimerHandler implements PddHandler.HandleCallback {

        /**
         * Weak so that pending delayed messages do not keep the controller alive; once it is
         * collected, the next tick returns early and the countdown stops.
         */
        WeakReference<SplashController> ownerRef;
        long remainingMillis;

        public TimerHandler(SplashController controller) {
            this.ownerRef = new WeakReference<>(controller);
            this.remainingMillis = controller.timeoutMillis;
        }

        @Override
        public void handleMessage(Message msg) {
            SplashController controller = ownerRef.get();
            if (controller == null){
                return;
            }
            if (msg.what != 1){
                return;
            }
            // Each tick removes one second. From 3000 the ticks report 2000 and then 1000; the
            // third reaches 0, sets state 3 and sends status 0, three seconds after startTimer.
            remainingMillis = remainingMillis - 1000L;
            if (remainingMillis <= 0) {
                controller.setState(3);
                controller.listener.onCountdownTick(remainingMillis);
                controller.listener.onStatusChanged(0);
            } else {
                controller.listener.onCountdownTick(remainingMillis);
                // Reschedules on the same handler with what set to 1, so the next tick passes the
                // check above.
                controller.timerHandler.sendEmptyMessageDelayed("splash#TimerHandler", 1,
                        1000L);
            }
        }
    }

    public interface SplashControllerListener {
        // 倒计时剩余毫秒数
        void onCountdownTick(long remainingMillis);
        // 根据服务端回包判断是否能展示
        boolean canShowSplash(SplashConfigEntity data);
        // 请求超时
        void onRequestFailed();
        // 状态变更通知
        void onStatusChanged(int code);
    }
}
