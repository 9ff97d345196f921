/*
 * Remembers config versions whose upgrade failed and throttles retries. recordFailure either
 * blacklists a version for good or marks it frozen and counts repeats; handleFrozenCv, called
 * before an upgrade, sleeps the calling thread with a growing back-off when the same frozen
 * version comes back. It also flips ConfigHttpSwitch's system-call mode at set back-off steps.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.exception.RetryStrategy;
import com.valdanor.pinduoduo.arch.config.http.ConfigHttpSwitch;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

class FrozenCvTracker {
    private static final String TAG = "PinRC.UpgradeFrozen";

    private String frozenCv;
    private Set<String> blacklistedCvs = new CopyOnWriteArraySet<>();
    private AtomicInteger failureCount = new AtomicInteger(0);
    private int curFrozenTime = 0;

    /**
     * Back-off in seconds, indexed by failureCount and clamped to the last entry.
     */
    private static final int[] FROZEN_INTERVALS = new int[]{
            1, 5, 15, 30, 60, 120, 240, 480, 960
    };

    synchronized boolean isBlacklisted(String cv) {
        return blacklistedCvs.contains(cv);
    }

    /**
     * Sleeps inside the monitor, so isBlacklisted and recordFailure on other threads wait for it.
     * Example: failureCount 1 gives index 1, a 5 s sleep and system calls on; failureCount 3 gives
     * 30 s and system calls off; 8 or more gives 960 s and system calls on again. A different cv
     * clears the frozen state and the counter.
     */
    synchronized void handleFrozenCv(String cv){
        if(TextUtils.equals(cv, frozenCv)){
            int slowReportCount = Math.min(failureCount.get(), FROZEN_INTERVALS.length - 1);
            int frozenTime = FROZEN_INTERVALS[slowReportCount];
            Logger2.i(TAG, "Found a frozen cv %s, start sleep for %s millis", cv, frozenTime * 1000);
            SystemClock.sleep(frozenTime * 1000);
            curFrozenTime = frozenTime;
            if(frozenTime == FROZEN_INTERVALS[1] || frozenTime == FROZEN_INTERVALS[FROZEN_INTERVALS.length-1]){
                ConfigHttpSwitch.setConfigUseSystemCall(true);
                Logger2.i(TAG, "setConfigUseSystemCall true");
            } else {
                ConfigHttpSwitch.setConfigUseSystemCall(false);
                Logger2.i(TAG, "frozenTime is %s, setConfigUseSystemCall false", frozenTime);
            }
            Logger2.i(TAG, "Frozen finishes, start to upgrade");
        } else {
            ConfigHttpSwitch.setConfigUseSystemCall(false);
            frozenCv = null;
            if(failureCount.get() != 0){
                failureCount.set(0);
            }
        }
    }

    /**
     * Seconds of the last sleep; not reset when the frozen state is cleared.
     */
    public int getCurFrozenTime() {
        return curFrozenTime;
    }

    synchronized void recordFailure(String cv, FrozenUpgradeException exception){
        if(exception.strategy.code == RetryStrategy.StrategyCode.NO_MORE){
            Logger2.i(TAG, "add failureCv %s to blacklist", cv);
            blacklistedCvs.add(cv);
        } else if(exception.strategy.code == RetryStrategy.StrategyCode.SLEEP){
            if(!TextUtils.equals(frozenCv, cv)){
                Logger2.i(TAG, "add failureCv %s to Frozen", cv);
                failureCount.set(0);
                frozenCv = cv;
            } else {
                Logger2.i(TAG, "increase frozen time for failureCv %s", cv);
                failureCount.incrementAndGet();
            }
        }
    }

}
