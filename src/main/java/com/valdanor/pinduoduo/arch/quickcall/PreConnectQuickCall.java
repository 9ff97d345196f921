/*
 * Starts an early connection to a web origin, either once or as a repeating keep-alive. A Builder
 * collects the scheme, host, path and flags, and preConnect can run once per instance. After
 * checking them, it either registers with PreConnectionQuickCallManager and schedules a periodic
 * task, or hands each origin to the web client on an IO thread. The periodic task sends a request
 * to the keep-alive URL and to any redirect hosts. The manager stops and resumes that task as the
 * app moves between background and foreground, and cancel or a run of failed retries ends it.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.af;
import okhttp3.ag;

public class PreConnectQuickCall {
    private static final String TAG = "PreConnectQuickCall";
    String scheme;
    String host;
    boolean keepAlive;
    String keepAlivePath;
    boolean fastWeb;
    /**
     * Number of failed attempts in one send chain after which keep-alive stops for good; with the
     * default 2, the third attempt in a chain stops instead of sending.
     */
    int retryCountWhenKeepAliveFail = 2;

    /**
     * Elapsed-realtime milliseconds of the latest send attempt; the manager uses it to work out
     * how long to wait before resuming.
     */
    private long lastSendKeepAliveTaskTime;

    /**
     * Flips on the first preConnect call, so every later call returns FAIL, even when the first
     * one failed validation.
     */
    private AtomicBoolean preConnectStarted = new AtomicBoolean(false);
    private String preConnectTaskId = "";
    /**
     * Seed values for each send's PreConnectRetryRecorder; every periodic run and every redirect
     * host gets a new recorder built from them, so failure counts do not carry across runs.
     */
    private int failRetryCount = 0;
    private int sendKeepAliveCount = 0;
    /**
     * Set only when the failure limit is hit; unlike a stopped future, it blocks
     * resumeKeepAlivePreConnect permanently.
     */
    private boolean keepAliveStopped = false;
    /**
     * Handle of the scheduled periodic task; it is null when no task is running, and
     * resumeKeepAlivePreConnect checks that before starting another.
     */
    private ScheduledFuture<?> keepAliveFuture;
    private String noKeepAliveUrl = "";
    private String keepAliveUrl = "";
    private AtomicBoolean canceled = new AtomicBoolean(false);

    public PreConnectQuickCall(Builder builder) {
        this.fastWeb = builder.fastWeb;
        this.scheme = builder.scheme;
        this.host = builder.host;
        this.keepAlive = builder.keepAlive;
        this.keepAlivePath = builder.keepAlivePath;
        this.retryCountWhenKeepAliveFail = builder.retryCountWhenKeepAliveFail;

        preConnectTaskId = StringUtil.get32UUID();
        noKeepAliveUrl = scheme + "://" + host;
        keepAliveUrl = scheme + "://" + host + keepAlivePath;
        Logger2.info(TAG, "create PreConnectQuickCall taskId:%s,host:%s,scheme:%s,path:%s, retryCount:%d", preConnectTaskId, host, scheme, keepAlivePath, retryCountWhenKeepAliveFail);
    }

    public String getPreConnectTaskId() {
        return this.preConnectTaskId;
    }

    public String getNoKeepAliveUrl() {
        return this.noKeepAliveUrl;
    }

    public long getLastSendKeepAliveTaskTime() {
        return this.lastSendKeepAliveTaskTime;
    }

    /**
     * The flag makes any later preConnect, resume or queued send do nothing; the manager is told
     * only when keep-alive could have been registered, which needs both fastWeb and keepAlive.
     */
    public void cancel() {
        canceled.compareAndSet(false, true);
        // Reason 3 marks a cancel in the log; 1 is the failure limit and 2 the move to background.
        stopKeepAlivePreConnect(3);
        if (fastWeb && keepAlive) {
            PreConnectionQuickCallManager.getInstance().unregisterPreConnectionCall(this);
        }
    }
    /**
     * Sets only host and scheme; fastWeb and keepAlive stay false unless set, and preConnect
     * returns FAIL while fastWeb is false.
     */
    public static Builder ofWeb(String scheme, String host) {
        return new Builder().host(host).scheme(scheme);
    }
    public static class Builder {
        boolean keepAlive;
        String scheme;
        boolean fastWeb;
        String host;
        String keepAlivePath;
        int retryCountWhenKeepAliveFail = 2;

        public Builder keepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }


        public Builder fastWeb(boolean fastWeb) {
            this.fastWeb = fastWeb;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder keepAlivePath(String keepAlivePath) {
            this.keepAlivePath = keepAlivePath;
            return this;
        }

        public Builder retryCountWhenKeepAliveFail(int count) {
            this.retryCountWhenKeepAliveFail = count;
            return this;
        }
        public PreConnectQuickCall build() {
            return new PreConnectQuickCall(this);
        }

    }

    /**
     * Returns FAIL for a repeat call, a scheme other than http or https in any case, an empty
     * host, or fastWeb false; returns CANCEL_SELF after cancel; otherwise the keep-alive path or
     * the one-shot path decides the result.
     */
    public PreConnectStatus preConnect() {
        if (!preConnectStarted.compareAndSet(false, true) || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) || TextUtils.isEmpty(host)) {
            Logger2.error(TAG, "fastWeb is false");
            return PreConnectStatus.FAIL;
        }
        if (!fastWeb) {
            return PreConnectStatus.FAIL;
        }
        if (canceled.get()) {
            return PreConnectStatus.CANCEL_SELF;
        }
        // handle of keepAlive
        if (isKeepAliveEnabled()) {
            boolean notExistKeepAliveFlag = PreConnectionQuickCallManager.getInstance().registerPreConnectionCall(this);
            Logger2.info(TAG, "preConnect with keep Alive:%s", keepAlive);
            if (notExistKeepAliveFlag) {
                // 1.create keepAlive Task
                startKeepAliveTask(PreConnectionQuickCallManager.getInstance().getInitDelay());
                return PreConnectStatus.SUC;
            } else {
                return PreConnectStatus.IGNORE_OF_REPEAT;
            }
        }

        Logger2.info(TAG, "preConnect:%s", noKeepAliveUrl);
        // 2.create no KeepAlive Task
        af webfastClient = QuickCallBizLogic.getInstance().getWebfastClient();
        if (null != webfastClient) {
            startNoKeepAlivePreConnect(webfastClient);
            return PreConnectStatus.SUC;
        } else {
            return PreConnectStatus.FAIL;
        }

    }

    /**
     * Cancels with interruption and clears the handle so a later resume can schedule again.
     * Copying the field into a local keeps the null check and the cancel on one reference. Does
     * nothing when fastWeb is false or no task is running.
     */
    public void stopKeepAlivePreConnect(int stopReason) {
        if (!fastWeb) {
            return;
        }
        ScheduledFuture<?> future = keepAliveFuture;
        if (null != future) {
            future.cancel(true);
            keepAliveFuture = null;
            Logger2.info(TAG, "stopKeepAlivePreConnect:%d ,preConnectTaskId:%s", stopReason, preConnectTaskId);
        }
    }

    /**
     * Restarts only a task the manager stopped. It skips when keep-alive is off, the failure limit
     * was hit, a task is already scheduled or the call was canceled; the delay is the rest of the
     * period as the manager computes it.
     */
    public void resumeKeepAlivePreConnect(int delay) {
        if (!isKeepAliveEnabled() || !fastWeb || keepAliveStopped || null != keepAliveFuture || canceled.get()) {
            return;
        }
        startKeepAliveTask(delay);
        Logger2.info(TAG, "resumeKeepAlivePreConnect preConnectTaskId:%s", preConnectTaskId);
    }
    private boolean isKeepAliveEnabled() {
        // Keep-alive needs both the builder flag and the A/B flow-control switch, which is read
        // with a default of false on every call.
        return keepAlive && AbTestManager.getAbTest().isFlowControl("enable_use_keepAlive_preConnect_5970", false);

    }

    // start keepAlive task
    private void startKeepAliveTask(int delay) {
        keepAliveFuture = ThreadPool.getInstance().periodTask(ThreadBiz.Network, "PreConnectQuickCall#preConnect", new Runnable() {
                    @Override
                    public void run() {
                        // Each URL gets its own fresh recorder, so a failing redirect host counts
                        // its failures apart from the origin.
                        sendKeepAliveRequest(keepAliveUrl, new PreConnectRetryRecorder(failRetryCount, sendKeepAliveCount));
                        List<String> redirectHostList = PreConnectionQuickCallManager.getInstance().getRedirectHostList(PreConnectQuickCall.this.host);
                        if (null != redirectHostList && redirectHostList.size() > 0) {
                            Logger2.info(TAG,"preConnectCall get redirectHostList:%s", redirectHostList);
                            for (String redirectHost:redirectHostList) {
                                String keepAliveUrlTemp = scheme + "://" + redirectHost + keepAlivePath;
                                sendKeepAliveRequest(keepAliveUrlTemp, new PreConnectRetryRecorder(failRetryCount, sendKeepAliveCount));
                            }
                        }
                    }
                }, delay, PreConnectionQuickCallManager.getInstance().getKeepAliveDuration()
        );
        Logger2.info(TAG, "createKeepAliveTask preConnectTaskId:%s", preConnectTaskId);

    }

    private void startNoKeepAlivePreConnect(af webfastClient) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Network, "PreConnectQuickCall#preConnect", new Runnable() {
            @Override
            public void run() {
                final long startTime = SystemClock.elapsedRealtime();
                // Both callbacks only log the time since the task started; nothing is retried or
                // recorded.
                webfastClient.a(noKeepAliveUrl, new ag() {
                    @Override
                    public void preConnectSuccess(okhttp3.a_2 response) {
                        Logger2.info(TAG, "preConnect Success:%s , cost:%d", noKeepAliveUrl, SystemClock.elapsedRealtime() - startTime);
                    }

                    @Override
                    public void preConnectFailed(Throwable th) {
                        Logger2.info(TAG, "preConnect failed:%s , cost:%d", noKeepAliveUrl, SystemClock.elapsedRealtime() - startTime);
                    }
                });
            }
        });
        List<String> redirectHostList = PreConnectionQuickCallManager.getInstance().getRedirectHostList(PreConnectQuickCall.this.host);
        if (null != redirectHostList && redirectHostList.size() > 0) {
            Logger2.info(TAG,"preConnectCall get redirectHostList:%s", redirectHostList);
            for (String redirectHost:redirectHostList) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Network, "PreConnectQuickCall#preConnect", new Runnable() {
                    @Override
                    public void run() {
                        final long startTime = SystemClock.elapsedRealtime();
                        String preconnectUrl = scheme + "://" + redirectHost;
                        webfastClient.a(preconnectUrl, new ag() {
                            @Override
                            public void preConnectSuccess(okhttp3.a_2 response) {
                                Logger2.info(TAG, "preConnect Success:%s , cost:%d", noKeepAliveUrl, SystemClock.elapsedRealtime() - startTime);
                            }

                            @Override
                            public void preConnectFailed(Throwable th) {
                                Logger2.info(TAG, "preConnect failed:%s , cost:%d", noKeepAliveUrl, SystemClock.elapsedRealtime() - startTime);
                            }
                        });
                    }
                });
            }

        }
        Logger2.info(TAG, "createNoKeepAliveTask preConnectTaskId:%s", preConnectTaskId);
    }

    // send a keep-alive request, retrying on failure while allowed
    private void sendKeepAliveRequest(final String url, PreConnectRetryRecorder retryRecorder) {
        // Stamped before the cancel check, so even a skipped attempt moves the time the manager
        // measures from.
        lastSendKeepAliveTaskTime = SystemClock.elapsedRealtime();
        int currentFailCount = retryRecorder.getFailRetryCount();
        if (canceled.get()) {
            Logger2.info(TAG, "send KeepAlive Request but has canceled");
            return;
        }
        // With limit 2, the first attempt at count 0 sends; a failure makes 1 and, in foreground,
        // sends again. A second failure makes 2, and the next call lands here, stopping the task
        // for good and unregistering.
        if (currentFailCount >= retryCountWhenKeepAliveFail) {
            Logger2.info(TAG, "preConnectTaskId:%s ,failCount:%d has exceed limit:%d", preConnectTaskId, currentFailCount, retryCountWhenKeepAliveFail);
            this.keepAliveStopped = true;
            stopKeepAlivePreConnect(1);
            PreConnectionQuickCallManager.getInstance().unregisterPreConnectionCall(this);
            return;
        }
        retryRecorder.addSendKeepAliveCount();
        Logger2.info(TAG, "sendKeepAliveRequest:preConnectTaskId:%s ,sendKeepAliveCount:%d ,failCount:%d ,lastSendKeepAliveTaskTime:%d",
                preConnectTaskId, retryRecorder.getSendKeepAliveCount(), currentFailCount, lastSendKeepAliveTaskTime);
        QuickCall.ofWeb(url).fastWeb(true).build().enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                // Success leaves the recorder as it is and simply ends this chain.
                Logger2.info(TAG, "keepAlive preConnectTaskId:%s done", preConnectTaskId);
            }

            @Override
            public void onFailure(IOException exception) {
                // The same recorder is passed on, so the count climbs along this retry chain.
                // Retries happen only while the manager reports foreground; otherwise the chain
                // ends and the next periodic run starts from a new recorder.
                retryRecorder.addFailRetryCount();
                Logger2.info(TAG, "keepAlive preConnectTaskId:%s fail", preConnectTaskId);
                if (PreConnectionQuickCallManager.getInstance().isEnableRetryWhenFail()) {
                    sendKeepAliveRequest(url, retryRecorder);
                } else {
                    Logger2.info(TAG, "keepAlive preConnectTaskId:%s fail ,can not retry", preConnectTaskId);
                }
            }
        });
    }

    /**
     * Counters carried along one chain of sends and retries for a single URL.
     */
    public static class PreConnectRetryRecorder {
        private int failRetryCount;
        private int sendKeepAliveCount;

        PreConnectRetryRecorder(int failRetryCount, int sendKeepAliveCount) {
            this.failRetryCount = failRetryCount;
            this.sendKeepAliveCount = sendKeepAliveCount;
        }

        public int getFailRetryCount() {
            return this.failRetryCount;
        }

        public void addFailRetryCount() {
            this.failRetryCount = this.failRetryCount + 1;
        }

        public int getSendKeepAliveCount() {
            return this.sendKeepAliveCount;
        }

        public void addSendKeepAliveCount() {
            this.sendKeepAliveCount = this.sendKeepAliveCount + 1;
        }

    }

    /**
     * Outcome of preConnect; getValue gives a fixed integer for each constant, 0 to 4 in
     * declaration order.
     */
    public enum PreConnectStatus {
        FAIL(0),
        IGNORE_OF_REPEAT(1),
        SUC(2),
        IGNORE_OF_BACKGROUND(3),
        CANCEL_SELF(4);
        private int value;

        PreConnectStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
