/*
 * Throttles retries of a failed config upgrade. handleFailureCv records a failed cv, blacklisting
 * it for NO_MORE or raising its back-off level for SLEEP. frozenIfNeed, called before an attempt,
 * sleeps if the cv is the last failed one and otherwise clears the record. All methods synchronize
 * on the instance, so the sleep holds the others until it ends.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.mango.exception.RetryStrategy;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

class UpgradeFrozen {
    private final static String TAG = "Mango.UpgradeFrozen";

    private String lastFailureCv;//最后一次失败的cv
    private AtomicInteger lastFrozenIndex;
    private Set<String> blacklistCv;

    // 冻结时长（秒），同一cv连续失败时逐级递增
    private final static int[] FROZEN_TIME = new int[]{1, 3, 5, 15, 20, 30, 50, 60, 120, 240, 480, 960};

    UpgradeFrozen() {
        this.blacklistCv = new CopyOnWriteArraySet<>();
        this.lastFrozenIndex = new AtomicInteger(0);
    }

    synchronized boolean inBlacklist(String cv) {
        return blacklistCv.contains(cv);
    }

    synchronized void frozenIfNeed(String cv) {
        if (TextUtils.equals(cv, lastFailureCv)) {
            // The level indexes FROZEN_TIME and is capped at its last entry: level 0 sleeps 1000
            // ms, level 4 sleeps 20000 ms, and level 11 or more sleeps 960000 ms.
            int millis = FROZEN_TIME[Math.min(lastFrozenIndex.get(), FROZEN_TIME.length - 1)] * 1000;
            Logger.log(TAG, "Found a frozen cv %s, start sleep for %s millis", cv, millis);
            SystemClock.sleep(millis);
            Logger.log(TAG, "Frozen finishes, start to upgrade");
        } else {
            this.lastFailureCv = null;
            if (lastFrozenIndex.get() != 0) {
                lastFrozenIndex.set(0);
            }
        }
    }

    synchronized void handleFailureCv(String failureCv, FrozenUpgradeException e) {
        // Other strategy codes leave both the blacklist and the back-off state unchanged.
        if (e.strategy.code == RetryStrategy.StrategyCode.NO_MORE) {
            Logger.log(TAG, "add failureCv %s to blacklist", failureCv);
            this.blacklistCv.add(failureCv);
        } else if (e.strategy.code == RetryStrategy.StrategyCode.SLEEP) {
            // A new failing cv restarts at level 0, and the same cv failing again moves up one
            // level. For example, three SLEEP failures in a row give sleeps of 1, 3 and then 5
            // seconds before the following attempts.
            if (!TextUtils.equals(lastFailureCv, failureCv)) {
                Logger.log(TAG, "add failureCv %s to Frozen", failureCv);
                lastFrozenIndex.set(0);
                this.lastFailureCv = failureCv;
            } else {
                Logger.log(TAG, "increase frozen time for failureCv %s", failureCv);
                lastFrozenIndex.incrementAndGet();
            }
        }
    }
}
