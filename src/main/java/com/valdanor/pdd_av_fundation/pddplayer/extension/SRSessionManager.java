/*
 * Process-wide singleton that hands out sessions of type s from ad.a(). preloadPnn creates and
 * reuses one shared preload session, which isSupportSR and canEnableSR query under a fair lock.
 * createPnnSession and releasePnnSession keep an atomic count of live sessions, capped by
 * mMaxSRSessionCnt. releasePnnSession is the only path that lowers the count for a session that
 * was created.
 */
package com.valdanor.pdd_av_fundation.pddplayer.extension;

import android.content.Context;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.aa;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ad;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.d;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.s;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.f;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class SRSessionManager {
    private static final String TAG = "SRSessionManager";
    private volatile String LOG_PREFIX = "";
    private static volatile SRSessionManager sInstance;

    private s preloadSession;

    /**
     * Read once when the singleton is built and final, so the cap never changes afterwards.
     */
    private final int mMaxSRSessionCnt = aa.a().a(com.valdanor.pdd_av_foundation.pdd_media_core_api.f.a().a("max_sr_session_num_0662", "10"), 10);
    private final AtomicInteger mSRSessionCnt = new AtomicInteger(0);

    /**
     * Guards every access to preloadSession; the session count is atomic and is updated outside
     * this lock.
     */
    private final ReentrantLock preloadLock = new ReentrantLock(true);

    private SRSessionManager() {
        LOG_PREFIX += f.a(this);
    }

    public static SRSessionManager getInstance() {
        // Double-checked locking: because sInstance is volatile, a thread that skips the
        // synchronized block still sees a fully built instance.
        if (sInstance == null) {
            synchronized (SRSessionManager.class) {
                if (sInstance == null) {
                    sInstance = new SRSessionManager();
                }
            }
        }
        return sInstance;
    }

    public void preloadPnn(Context ctx) {
        boolean enabledGPU = InnerPlayerGreyUtil.isABWithMemCache("ab_device_support_by_gpu_672", false);
        boolean isGPUPureExp = d.a().f();
        if (!enabledGPU && !isGPUPureExp) {
            return;
        }
        try {
            preloadLock.lock();
            // The preload session is created once and reused; later calls only repeat
            // preloadSession.a(ctx, 1) on it.
            if (preloadSession == null) {
                preloadSession = ad.a();
            }
            if (preloadSession == null) {
                PlayerLogger.i(TAG, LOG_PREFIX, "create preloadSession failed!");
                return;
            }
            preloadSession.a(ctx, 1);
        } finally {
            preloadLock.unlock();
        }
    }

    public boolean isSupportSR() {
        try {
            preloadLock.lock();
            // A YES or NO from the preload session decides. With no session, or any other status,
            // the result of d.a().f() is used.
            if (preloadSession != null) {
                s.a_2 status = preloadSession.a(1);
                if (status == s.a_2.YES) {
                    return true;
                } else if (status == s.a_2.NO) {
                    return false;
                }
            }
            return d.a().f();
        } finally {
            preloadLock.unlock();
        }
    }

    public boolean canEnableSR(Context ctx) {
        // Only reads the count and reserves nothing, so createPnnSession can still return null if
        // other callers create sessions in between. Without a preload session the answer is always
        // false.
        if (mSRSessionCnt.get() >= mMaxSRSessionCnt) {
            PlayerLogger.i(TAG, LOG_PREFIX, "canEnableSR false! mSRSessionCnt: " + mSRSessionCnt);
            return false;
        }

        try {
            preloadLock.lock();
            if (preloadSession == null) {
                return false;
            }
            return preloadSession.b(ctx, 1);
        } finally {
            preloadLock.unlock();
        }
    }

    public s createPnnSession() {
        // incrementAndGet reserves a slot atomically before creating. With a cap of 10 and 10 live
        // sessions, the count goes to 11, is put back to 10, and null is returned.
        if (mSRSessionCnt.incrementAndGet() > mMaxSRSessionCnt) {
            decreaseSRSessionCount();
            PlayerLogger.i(TAG, LOG_PREFIX, "createPnnSession failed! mSRSessionCnt: " + mSRSessionCnt);
            return null;
        }
        s pnnSession = ad.a();
        // Only sessions actually created count toward the cap. A null result gives the reserved
        // slot back.
        if (pnnSession == null) {
            decreaseSRSessionCount();
        }
        return pnnSession;
    }

    public void releasePnnSession(s pnnSession, Context ctx) {
        if (pnnSession != null) {
            // 释放结果无需处理
            pnnSession.b(ctx, (success, message) -> {}, 1);
            // The count drops only for a non-null session, so each session from createPnnSession
            // should be released exactly once, or the count drifts.
            decreaseSRSessionCount();
        }
    }

    private void increaseSRSessionCount() {
        mSRSessionCnt.incrementAndGet();
    }

    private void decreaseSRSessionCount() {
        mSRSessionCnt.decrementAndGet();
    }

    public int getSRSessionCnt() {
        return mSRSessionCnt.get();
    }
}
