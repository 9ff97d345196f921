/*
 * Wraps an Android partial wake lock so that it can be held for a fixed time and released
 * automatically, and measures how long it was held while the app was in the foreground versus the
 * background. A timed lock posts a bookkeeping task to the main-looper handler, then either skips
 * the acquire or acquires the lock and schedules mReleaser. Explicit unlock, the timeout and
 * finalize all go through unLockInternal, which releases the lock and posts a task that reports
 * the accumulated totals. All session state (the current and past records, the totals, firstLockTs
 * and hasSkip) is changed only inside runnables on that one handler, so those updates run one at a
 * time and in posting order.
 */
package com.tencent.mars.comm;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.foundation.uikit.SensitiveApiGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WakerLock {
    private static final String TAG = "MicroMsg:WakerLock";
    private static final int PMM_GROUPID = 90415;

    private PowerManager.WakeLock wakeLock = null;
    private Handler mHandler = null;
    /**
     * One shared instance, so that removeCallbacks(mReleaser) in lock and unLockInternal can
     * cancel a pending timeout. It runs on the main looper once the delay passed to the timed lock
     * has elapsed.
     */
    private Runnable mReleaser = new Runnable() {
        public void run() {
            long start = System.currentTimeMillis();
            unLockInternal(UnlockScene.TIMEOUT);
            long unlockCost = System.currentTimeMillis() - start;
            Logger2.info(TAG, "mHandler run mReleaser cost:%d", unlockCost);
        }
    };

    /**
     * Read from an A/B value in the constructor; when true, finalize releases the lock directly
     * and posts no report, otherwise it goes through the full unLockInternal path.
     */
    private boolean finalizeUnlockOpt = false;
    /**
     * One foreground/background switch; the timestamp is taken in the listener when the switch
     * happens, not later when the handler processes it.
     */
    static class ForegroundEvent {
        public boolean isForeground;
        public long changeForegroundTs;

        @Override
        public String toString() {
            return "ForegroundEvent{" +
                    "isForeground=" + isForeground +
                    ", changeForegroundTs=" + changeForegroundTs +
                    '}';
        }
    }
    /**
     * Registered with AppForegroundMonitor in the constructor; each callback becomes a
     * ForegroundEvent that is handed to onForeground.
     */
    private AppForegroundMonitor.ForegroundListener appStatusListener = null;
    /**
     * Start time of the first lock in the current reporting session; -1 means no lock has been
     * recorded since the last report.
     */
    private long firstLockTs = -1;
    /**
     * Set when a timed lock skipped acquisition; reported as the Skip tag and cleared after each
     * report.
     */
    private boolean hasSkip = false;

    /**
     * Time accounting for one timed lock, split into foreground and background spans at each
     * recorded switch.
     */
    static class LockRecord {
        private long lockTimeout = -1;
        private long lockStartTs = -1;
        private long lockEndTs = -1;
        private boolean isForegroundWhenLockStart = false;
        private String reason = null;
        private ArrayList<ForegroundEvent> historyForegroundEvents = new ArrayList<>();
        private long foregroundLockDuration = 0;
        private long backgroundLockDuration = 0;

        @Override
        public String toString() {
            return "LockRecord{" +
                    "lockTimeout=" + lockTimeout +
                    ", lockStartTs=" + lockStartTs +
                    ", lockEndTs=" + lockEndTs +
                    ", isForegroundWhenLockStart=" + isForegroundWhenLockStart +
                    ", reason='" + reason + '\'' +
                    ", historyForegroundEvents=" + historyForegroundEvents +
                    ", foregroundLockDuration=" + foregroundLockDuration +
                    ", backgroudLockDuration=" + backgroundLockDuration +
                    '}';
        }

        /**
         * Must run before onForegroundChange or end, since both ignore a record whose lockStartTs
         * is still -1.
         */
        public void start(String reason, long lockStartTs, boolean isForegroundWhenLockStart, long lockTimeout) {
            this.lockStartTs = lockStartTs;
            this.isForegroundWhenLockStart = isForegroundWhenLockStart;
            this.lockTimeout = lockTimeout;
            this.reason = reason;
        }

        public void end(long lockEndTs) {
            this.lockEndTs = lockEndTs;
            // 计算最后的前后台wakelock时长
            if(this.lockStartTs < 0) {
                Logger2.error(TAG, "endLock but lockStartTs:%d invalid", this.lockStartTs);
                return;
            }

            // The open span starts at the lock start, or at the most recent switch if any exist.
            // Example: foreground lock at 1000, switch to background at 1500, end at 2000 gives
            // foreground 500 (added by onForegroundChange) and background 500 (added here).
            long lockTotalInterval = this.lockStartTs;
            boolean isLockForeground = this.isForegroundWhenLockStart;
            if (!this.historyForegroundEvents.isEmpty()) {
                ForegroundEvent lastChange = this.historyForegroundEvents.get(this.historyForegroundEvents.size()-1);
                isLockForeground = lastChange.isForeground;
                lockTotalInterval = lastChange.changeForegroundTs;
            }
            if(isLockForeground) {
                this.foregroundLockDuration += this.lockEndTs - lockTotalInterval;
            } else {
                this.backgroundLockDuration += this.lockEndTs - lockTotalInterval;
            }
        }

        public void onForegroundChange(ForegroundEvent e) {
            if(this.lockStartTs < 0) {
                Logger2.warn(TAG, "onForegroundChange %s, but lockStartTs:%d invalid", e, this.lockStartTs);
                return;
            }

            // 计算最后的前后台wakelock时长
            long lockTotalInterval = this.lockStartTs;
            boolean isLockForeground = this.isForegroundWhenLockStart;
            if (!this.historyForegroundEvents.isEmpty()) {
                ForegroundEvent lastChange = this.historyForegroundEvents.get(this.historyForegroundEvents.size()-1);
                isLockForeground = lastChange.isForeground;
                lockTotalInterval = lastChange.changeForegroundTs;
            }

            if(isLockForeground) {
                this.foregroundLockDuration += e.changeForegroundTs - lockTotalInterval;
            } else {
                this.backgroundLockDuration += e.changeForegroundTs - lockTotalInterval;
            }

            // 最大限制100次前后台切换
            if (this.historyForegroundEvents.size() > 100) {
                this.historyForegroundEvents.remove(0);
            }
            this.historyForegroundEvents.add(e);
        }

        public long getForegroundLockDuration() {
            return this.foregroundLockDuration;
        }

        public long getBackgroudLockDuration() {
            return this.backgroundLockDuration;
        }
    }
    /**
     * The record of the lock currently being timed; only lockEventProcess creates it, so an
     * untimed lock(reason) is never recorded.
     */
    private LockRecord curLockRecord = null;
    /**
     * Records closed in the current session, each bounded like the event list; the list is printed
     * into the report and then replaced.
     */
    private ArrayList<LockRecord> historyLockRecords = new ArrayList<>();
    private long accumulativeForegroundLockDuration = 0L;
    private long accumulativeBackgroundLockDuration = 0L;
    private String bizname = "default";

    /**
     * Any exception is caught and logged, which can leave wakeLock or mHandler null; every method
     * then returns early or does nothing when the handler is missing.
     */
    public WakerLock(Context context, String bizname) {
        try {
            PowerManager pm = ((PowerManager) SensitiveApiGuard.getSystemService(context, "power"));
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , TAG);
            if (wakeLock != null) {
                // With reference counting off, a single release undoes any number of acquires,
                // which is why unLockInternal releases once.
                wakeLock.setReferenceCounted(false);
            }
            mHandler = new Handler(context.getMainLooper());

            appStatusListener = new AppForegroundMonitor.ForegroundListener() {
                @Override
                public void onForegroundChanged(boolean foreground) {
                    ForegroundEvent e = new ForegroundEvent();
                    e.isForeground = foreground;
                    e.changeForegroundTs = System.currentTimeMillis();
                    onForeground(e);
                }
            };
            AppForegroundMonitor.addListener(appStatusListener);

            // An empty or null name keeps the "default" bizname used in the report tags.
            if (!TextUtils.isEmpty(bizname)) {
                this.bizname = bizname;
            } else {
                Logger2.warn(TAG, "WakerLock name is empty");
            }

            String expVal = AbTestManager.getValue("exp_wakelock_finalize_opt_6210", "false");
            this.finalizeUnlockOpt = Boolean.parseBoolean(expVal);
            Logger2.info(TAG, "bizname:" + this.bizname + ", finalizeUnlockOpt:" + this.finalizeUnlockOpt + ", expVal:" + expVal);
        } catch (Exception e) {
            Logger2.error(TAG, "WakerLock e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Posts to the handler so the record is changed on the same thread as the lock and unlock
     * bookkeeping; a switch while no record is open is only logged.
     */
    private void onForeground(final ForegroundEvent e) {
        Handler h = mHandler;
        if (h == null) {
            return;
        }
        h.post(new Runnable(){
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                if (curLockRecord != null) {
                    curLockRecord.onForegroundChange(e);
                }
                long end = System.currentTimeMillis();
                Logger2.debug(TAG, "mHandler run onForeground cost:%d, event:%s curLockRecord valid:%s",
                        (end - start), e, (curLockRecord!=null));
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        // The optimized path cancels the timeout and releases the lock but never calls
        // unlockEventProcess, so no report is sent for this session.
        if (this.finalizeUnlockOpt) {
            Handler h = mHandler;
            if (h == null) {
                return ;
            }
            try {
                h.removeCallbacks(mReleaser);
                if (this.wakeLock != null && wakeLock.isHeld()) {
                    SensitiveApiGuard.releaseWakeLock(wakeLock);
                }
            } catch (Exception e) {
                Logger2.error(TAG, "unLock e:%s", Log.getStackTraceString(e));
            }
        } else {
            unLockInternal(UnlockScene.FINALIZE);
        }
    }

    /**
     * The record is posted before the skip check, so a skipped lock still opens a record that the
     * next lock or real unlock will close.
     */
    public void lock(String reason, long timeInMills) {
        try {
            long curTs = System.currentTimeMillis();
            boolean curForeground = AppForegroundMonitor.isAppForeground();
            lockEventProcess(reason, curTs, timeInMills, curForeground);

            // When skipping, no acquire and no timeout are scheduled; an unlock that follows finds
            // the lock not held and so posts no report.
            boolean skip = Titan.getAppDelegate().getBizFuncDelegate().needSkipWakeLock();
            Logger2.debug(TAG, "needSkipWakeLock:%s, lock reason:%s, timeInMills:%d, finalizeUnlockOpt:%s",
                    skip, reason, timeInMills, this.finalizeUnlockOpt);
            if (skip) {
                Handler skipHandler = mHandler;
                if (skipHandler != null) {
                    skipHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hasSkip = true;
                        }
                    });
                }
                return;
            }

            // lock(reason) cancels any pending mReleaser first, so a new timed lock replaces the
            // earlier timeout instead of adding a second one.
            lock(reason);
            Handler h = mHandler;
            if (h != null) {
                h.postDelayed(mReleaser, timeInMills);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "lock timeInMills e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Acquires without a timeout and cancels any pending timeout, so the lock stays held until an
     * explicit unLock; it does not touch the records.
     */
    public void lock(String reason) {
        try {
            Handler h = this.mHandler;
            if (h == null) {
                return ;
            }
            h.removeCallbacks(mReleaser);
            if (wakeLock != null) {
                SensitiveApiGuard.acquireWakeLock(wakeLock);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "lock e:%s", Log.getStackTraceString(e));
        }
    }

    public void unLock() {
        unLockInternal(UnlockScene.ACTIVE);
    }

    /**
     * Returns false when there is no wake lock or when isHeld throws.
     */
    public boolean isLocking() {
        try {
            if (wakeLock != null) {
                return this.wakeLock.isHeld();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "isLocking e:%s", Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Why the release happened; sent as the UnlockScene tag and used to choose the log level of
     * the report.
     */
    enum UnlockScene {
        ACTIVE,
        FINALIZE,
        TIMEOUT
    }

    private void unLockInternal(UnlockScene scene){
        try {
            Handler h = mHandler;
            if (h == null) {
                return ;
            }
            h.removeCallbacks(mReleaser);
            // Bookkeeping and reporting happen only when a lock was actually released, so repeated
            // unlocks produce at most one report.
            if (wakeLock != null && wakeLock.isHeld()) {
                SensitiveApiGuard.releaseWakeLock(wakeLock);
                long curTs = System.currentTimeMillis();
                unlockEventProcess(curTs, scene);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "unLock e:%s, scene:%s", Log.getStackTraceString(e), scene);
        }
    }

    /**
     * Runs on the handler: a record still open from an earlier lock is closed at this lock's start
     * time and folded into the totals, so back-to-back locks add up into one session that is
     * reported at the next real release.
     */
    private void lockEventProcess(final String reason, final long lockStartTs, final long lockTimeout, final boolean isForeground) {
        Handler h = this.mHandler;
        if (h == null) {
            return ;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();

                if (firstLockTs < 0) {
                    firstLockTs = lockStartTs;
                }

                if (curLockRecord != null) {
                    curLockRecord.end(lockStartTs);
                    // 最大记录限制为100
                    if (historyLockRecords.size() > 100) {
                        historyLockRecords.remove(0);
                    }
                    accumulativeBackgroundLockDuration += curLockRecord.getBackgroudLockDuration();
                    accumulativeForegroundLockDuration += curLockRecord.getForegroundLockDuration();
                    historyLockRecords.add(curLockRecord);
                    curLockRecord = null;
                }

                curLockRecord = new LockRecord();
                curLockRecord.start(reason, lockStartTs, isForeground, lockTimeout);

                long end = System.currentTimeMillis();
                Logger2.info(TAG, "mHandler run lockEventProcess cost:%d, curTs:%d, lockTimeout:%d, curForeground:%s",
                        (end - start), lockStartTs, lockTimeout, isForeground);
            }
        });
    }

    /**
     * Closes the open record, reports the session totals as one event and then resets all session
     * state, so the next lock starts a new session with a new firstLockTs.
     */
    private void unlockEventProcess(final long unlockTs, final UnlockScene scene) {
        Handler h = this.mHandler;
        if (h == null) {
            return ;
        }
        h.post(new Runnable(){
            @Override
            public void run() {
                long start = System.currentTimeMillis();

                if (curLockRecord != null) {
                    curLockRecord.end(unlockTs);
                    // 最大记录限制为100
                    if (historyLockRecords.size() > 100) {
                        historyLockRecords.remove(0);
                    }
                    accumulativeBackgroundLockDuration += curLockRecord.getBackgroudLockDuration();
                    accumulativeForegroundLockDuration += curLockRecord.getForegroundLockDuration();
                    historyLockRecords.add(curLockRecord);
                    curLockRecord = null;
                } else {
                    Logger2.warn(TAG, "unLockInternal scene:%s but curLockRecord null", scene);
                }

                Map extras = new HashMap();
                extras.put("HistoryLockRecord", "" + String.valueOf(historyLockRecords));

                Map<String, Long> metrics = new HashMap<> ();
                metrics.put("FirstLockTs", firstLockTs);
                // This is the time the report is built on the handler, not the unlockTs captured
                // when the lock was released.
                metrics.put("UnlockTs", System.currentTimeMillis());
                metrics.put("BackgroundLockDuration", accumulativeBackgroundLockDuration);
                metrics.put("ForgroundLockDuration", accumulativeForegroundLockDuration);

                Map tags = new HashMap();
                tags.put("Skip", "" + hasSkip);
                tags.put("UnlockScene", "" + String.valueOf(scene));
                tags.put("BizName", "" + bizname);

                CustomReportParams params = new CustomReportParams.Builder().setId(PMM_GROUPID).setExtras(extras).setLongFields(metrics).setTags(tags).build();
                EventTracker.getInstance().report(params);

                if (scene == UnlockScene.FINALIZE) {
                    Logger2.warn(TAG, "report PMM tags:%s, metrics:%s, extras:%s", tags, metrics, extras);
                } else {
                    Logger2.info(TAG, "report PMM tags:%s, metrics:%s, extras:%s", tags, metrics, extras);
                }

                // curLockRecord is already null here when a record was open; resetting it also
                // covers the branch where none was.
                firstLockTs = -1;
                hasSkip = false;
                curLockRecord = null;
                historyLockRecords = new ArrayList<>();
                accumulativeForegroundLockDuration = 0;
                accumulativeBackgroundLockDuration = 0;

                long end = System.currentTimeMillis();
                Logger2.info(TAG, "mHandler run unlockEventProcess cost:%d, curTs:%d, scene:%s",
                        (end - start), unlockTs, scene);
            }
        });
    }

}
