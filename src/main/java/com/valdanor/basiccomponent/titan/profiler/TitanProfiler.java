/*
 * Forwards long-link timing events from any caller thread to a single LongLinkTimeProfiler. Each
 * public hook logs the event on the calling thread, then posts a Runnable to one Handler built on
 * a dedicated thread. The profiler's methods therefore run there, one at a time, in the order the
 * hooks were called. The lone instance comes from getInstance, and the Handler and profiler are
 * set up once in the private constructor.
 */
package com.valdanor.basiccomponent.titan.profiler;

import android.os.Handler;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;

public class TitanProfiler {
    private static final String TAG = "TitanProfiler";

    /**
     * Handler for the thread created in the constructor; every hook below posts through it, which
     * keeps profiler calls off the caller's thread and serialized.
     */
    private Handler workHandler;

    private LongLinkTimeProfiler longLinkTimeProfiler;

    /**
     * Holder class: INSTANCE is built the first time getInstance touches it, and class
     * initialization makes that creation happen once even under concurrent callers.
     */
    private static class SingletonHolder {
        private static final TitanProfiler INSTANCE = new TitanProfiler();
    }

    public static TitanProfiler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The worker thread and its Handler must exist before any hook posts, so both are created
     * here, ahead of first use.
     */
    private TitanProfiler() {
        workHandler = ThreadRegistry.attachHandler(ThreadRegistry.createCustomThread());
        longLinkTimeProfiler = new LongLinkTimeProfiler();
    }

    public void onMainProcessSetUp() {
        PLog.i(TAG, "onMainProcessSetUp ...");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                longLinkTimeProfiler.onMainProcessSetUp();
            }
        });
    }

    public void onTitanCreateCalled() {
        PLog.i(TAG, "onTitanCreateCalled ...");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                longLinkTimeProfiler.onTitanCreateCalled();
            }
        });
    }

    /**
     * Arguments are final so the anonymous Runnable can capture them; the log line records them as
     * they were when the hook was called, before the posted work runs.
     */
    public void onLongLinkDnsCost(final boolean succ, final long costInMs) {
        PLog.i(TAG, "onLongLinkDnsCost ...succ:" + succ + ", cost:" + costInMs);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                longLinkTimeProfiler.onLongLinkDnsCost(succ, costInMs);
            }
        });
    }

    public void onLongLinkDnsBegin() {
        PLog.i(TAG, "onLongLinkDnsBegin ...");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                longLinkTimeProfiler.onLongLinkDnsBegin();
            }
        });
    }

    public void onLongLinkDnsEnd(final boolean succ) {
        PLog.i(TAG, "onLongLinkDnsEnd ...");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                longLinkTimeProfiler.onLongLinkDnsEnd(succ);
            }
        });
    }

    public void onLongLinkTcpStart() {
        PLog.i(TAG, "onLongLinkTcpStart ...");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                longLinkTimeProfiler.onLongLinkTcpStart();
            }
        });
    }

    public void onLongLinkTcpEnd(final boolean succ) {
        PLog.i(TAG, "onLongLinkTcpEnd ...");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                longLinkTimeProfiler.onLongLinkTcpEnd(succ);
            }
        });
    }

    public void onLongLinkSessionBegin(final boolean auth) {
        PLog.i(TAG, "onLongLinkSessionBegin ...");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                longLinkTimeProfiler.onLongLinkSessionBegin(auth);
            }
        });
    }

    public void onLongLinkSessionEnd(final boolean auth, final boolean succ) {
        PLog.i(TAG, "onLongLinkSessionEnd ...");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                longLinkTimeProfiler.onLongLinkSessionEnd(auth, succ);
            }
        });
    }

    public void ReportLongLinkIP(int errorType, int errorCode, final String ip, final int port, int linkStatus){}



}
