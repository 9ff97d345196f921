/*
 * Tracks foreground and background changes of the main process and reports the long-link state at
 * set moments: on entering background, when the app stays in background for the threshold, on a
 * quick return to foreground, and at process start if an earlier background report was still
 * pending. Foreground changes, the timer and the start check all run as tasks on the handler
 * attached through ThreadRegistry, which keeps them in order. A flag persisted in a KV store (1
 * after entering background until the timer fires, otherwise 0) lets a process killed in
 * background still report on its next start. statusStore is null until init runs, and until then
 * flag reads return 0 and writes are skipped.
 */
package com.valdanor.basiccomponent.titan.profiler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.kv.KvStoreApi;
import com.valdanor.core.kv.KvStoreFactory;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app.ProcessNameUtil;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;

import java.util.HashMap;
import java.util.Map;

/**
 * app退到后台一段时间后上报长链状态信息
 */

public class LongLinkBackGroundStatusMonitor {
    private static final String TAG = "LongLinkBackGroundStatusMonitor";

    /**
     * Default is 120000 ms; init may replace it from configuration.
     */
    private static long backgroundTimeThresholdMs = 2 * 60 * 1000;   //app退到后台2分钟通知上报，毫秒为单位
    /**
     * Holds the time of the last change in either direction, not only to foreground; it stays 0
     * until the first change.
     */
    private static  long lastOnForegroundTimestamp = 0;
    private static  boolean curForeground = false;
    public static int titanReportCode = 10060;
    private static int titanSceneCode = 90056;
    private static long initTimestamp = 0;

    private final static int TYPE_BACKGROUND_TIMER = 1;
    private final static int TYPE_ENTER_BACKGROUND = 2;
    private final static int TYPE_FOREGROUND_QUICK = 3;
    private final static int TYPE_PROCESS_START = 4;

    private static KvStoreApi.KvStore statusStore;
    private static final String STATUS_KEY = "background_longlink_report_status";

    /**
     * The status value becomes the last digit of the report key built in getReportKey.
     */
    private enum LongLinkReportStatus {
        LONG_LINK_UNKNOW(0),
        LONG_LINK_DISCONNECTED(1),
        LONG_LINK_CONNECTED (2),
        LONG_LINK_SESSION_SUCC(3),
        LONG_LINK_SESSION_FAILED(4);

        int status;
        LongLinkReportStatus(int status) {
            this.status = status;
        }
        public int getStatus() {
            return status;
        }
    }

    /**
     * Only TYPE_BACKGROUND_TIMER arrives as a message, and it fires only if the app stayed in
     * background for the whole threshold, so it reports and then clears the pending flag.
     */
    private static Handler backgroundHandler = ThreadRegistry.attachHandler(1, new ThreadRegistry.Callback() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case TYPE_BACKGROUND_TIMER:
                    reportStatus(TYPE_BACKGROUND_TIMER, null);
                    LongLinkBackGroundStatusMonitor.setBackgroundLongLinkReportStatus(0);
                    break;
                default:
                    Logger2.i(TAG, "msg.what:%d", msg.what);
            }
        }
    });

    /**
     * A non-empty config value is parsed with 120000 as the fallback. processStartCheck is posted
     * rather than called, so it runs on the handler thread after any foreground changes already
     * queued.
     */
    public static void init() {
        initTimestamp = System.currentTimeMillis();
        String timeStr = ConfigServiceProxy.getInstance().getConfiguration("Titan.longlink_background_report_threshold_ms", "");
        statusStore = KvStoreFactory.getInstance().create(TAG, true);

        if (!TextUtils.isEmpty(timeStr)) {
            backgroundTimeThresholdMs = NumberParser.parseLong(timeStr, 2 * 60 * 1000L);
        }
        Logger2.i(TAG, "init backgroundTimeThreshold:%d", backgroundTimeThresholdMs);

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                processStartCheck();
            }
        });
    }

    /**
     * Work is posted so it runs in order with the timer and the start check; calls from processes
     * other than the main one are ignored.
     */
    public static void onForegroundChanged(final Context context, final boolean onForeground) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.i(TAG, "onForeground:%b, curForeground:%b, longlinkStatus:%d", onForeground, curForeground, Titan.getLonglinkStatus());
                if (context == null) {
                    Logger2.w(TAG, "context is null, return");
                    return;
                }
                if (!isMainProcess(context)) {
                    Logger2.w(TAG, "isMainProcess false, return");
                    return;
                }
                long now = System.currentTimeMillis();
                if (!onForeground) {  //切后台的时候启动定时器
                    // 进入后台时，重新设置BACKGROUND_TIMER_CHECK的延时时长
                    if (backgroundHandler.hasMessages(TYPE_BACKGROUND_TIMER)) {
                        Logger2.i(TAG, "has BACKGROUND_TIMER_CHECK msg, " +
                                "lastOnForegroundTimestamp:%d, now:%d, remove", lastOnForegroundTimestamp, now);
                        backgroundHandler.removeMessages(TYPE_BACKGROUND_TIMER);
                    }
                    // Entering background again restarts the full threshold; storing 1 makes a
                    // kill before the timer fires show up at the next process start.
                    backgroundHandler.sendEmptyMessageDelayed(TYPE_BACKGROUND_TIMER, backgroundTimeThresholdMs);
                    setBackgroundLongLinkReportStatus(1);
                    reportStatus(TYPE_ENTER_BACKGROUND, null);
                } else if (!curForeground) {  // 切前台的时候且前面在后台,则判断是否是一个快速切前台事件
                    // Example: with a 120000 ms threshold, going to background at t=1000 and
                    // returning at t=31000 gives 30000 < 120000, so a quick-return report is sent.
                    if (System.currentTimeMillis() - lastOnForegroundTimestamp < backgroundTimeThresholdMs) {//前后台切换太快
                        reportStatus(TYPE_FOREGROUND_QUICK, null);
                    }
                }
                // Updated only after the checks, so the comparisons above see the previous state
                // and time.
                curForeground = onForeground;
                lastOnForegroundTimestamp = now;
            }
        });
    }



    private static void processStartCheck() {//进程启动时，检查上次退到后台后是否有未上报的长链状态
        // In a fresh process lastOnForegroundTimestamp is 0, so the elapsed-time test passes; the
        // check is skipped only when a switch to background happened less than 5 s ago in this
        // process.
        if (curForeground || (System.currentTimeMillis() - lastOnForegroundTimestamp > 5 * 1000)){//已在前台，或距上次前后台切换超过5秒
            long needReport = getBackgroundLongLinkReportStatus();
            if (1 == needReport) {
                //无论是还处于后台还是已经切换回前台，均上报
                reportStatus(TYPE_PROCESS_START, null);
                // Clearing the flag stops the same report from repeating on the next start.
                setBackgroundLongLinkReportStatus(0);
            }
        } else {
            Logger2.i(TAG, "processStartCheck curForeground:%s, " +
                    "lastOnForegroundTimestamp:%d", curForeground, lastOnForegroundTimestamp);
        }
    }

    /**
     * Adds the report key and a snapshot of the current state to extraInfo, creating the map when
     * the caller passes null.
     */
    private static void reportStatus(final int type, Map<String, String> extraInfo) {
        int reportKey = getReportKey(type);
        if (extraInfo == null) {
            extraInfo = new HashMap<>();
        }
        SafeCollections.put(extraInfo, "reportKey", "" + reportKey);
        SafeCollections.put(extraInfo, "longlinkStatus", Titan.getLonglinkStatus() + "");
        SafeCollections.put(extraInfo, "lastOnForegroundTimestamp", lastOnForegroundTimestamp + "");
        SafeCollections.put(extraInfo, "curForeground", curForeground + "");
        SafeCollections.put(extraInfo, "now", System.currentTimeMillis() + "");
        Logger2.i(TAG, "reportKey:%d, extraInfo:%s", reportKey, extraInfo);
        Titan.getReporter().titanSceneReport(4, 1,
                null, extraInfo, null, null);
    }

    /**
     * Returns 0 when the store is not yet created or the key was never written.
     */
    private static long getBackgroundLongLinkReportStatus() {
        long ret = 0;

        if (statusStore != null) {
            ret = statusStore.getLong(STATUS_KEY, 0L);
            if (ret != 0) {
                Logger2.i(TAG, "getBackgroundLongLinkReportStatus ret:%d", ret);
            }

        }
        return ret;
    }

    /**
     * Reads the value back with -1 as the default, so a missing or stale value is logged.
     */
    private static void setBackgroundLongLinkReportStatus(long status) {
        if (statusStore != null) {
            statusStore.putLong(STATUS_KEY, status);
            long getData = statusStore.getLong(STATUS_KEY, -1L);
            if (getData != status) {
                Logger2.i(TAG, "setBackgroundLongLinkReportStatus wait:%d, getData:%d", status, getData);
            }
        }
    }

    /**
     * The key is a base for the trigger plus the status digit, e.g. TYPE_PROCESS_START with
     * LONGLINK_STATUS_SESSION_DONE_AUTH gives 30 + 3 = 33; an unlisted type keeps the base 10000.
     */
    private static int getReportKey(int type) {
        int reportKey = 10000;
        switch (type) {
            case TYPE_BACKGROUND_TIMER:
                reportKey = 20;
                break;
            case TYPE_ENTER_BACKGROUND:
                reportKey = 0;
                break;
            case TYPE_FOREGROUND_QUICK:
                reportKey = 10;
                break;
            case TYPE_PROCESS_START:
                reportKey = 30;
                break;
        }
        reportKey += getLongLinkReportStatus();

        return reportKey;
    }

    /**
     * Folds the Titan long-link states into the five report statuses; a value not listed stays
     * LONG_LINK_UNKNOW, i.e. 0.
     */
    private static int getLongLinkReportStatus() {
        int status = Titan.getLonglinkStatus();

        LongLinkReportStatus type = LongLinkReportStatus.LONG_LINK_UNKNOW;

        switch (status){
            case Titan.LONGLINK_STATUS_CONNECTED:
            case Titan.LONGLINK_STATUS_SESSION_UNKNOW:
                type = LongLinkReportStatus.LONG_LINK_CONNECTED;
                break;

            case Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH:
            case Titan.LONGLINK_STATUS_SESSION_DONE_AUTH:
                type = LongLinkReportStatus.LONG_LINK_SESSION_SUCC;
                break;

            case Titan.LONGLINK_STATUS_UNKNOWN:
            case Titan.LONGLINK_STATUS_NO_CONNECTED:
                type = LongLinkReportStatus.LONG_LINK_DISCONNECTED;
                break;

            case Titan.LONGLINK_STATUS_SESSION_FAIL_NO_AUTH:
            case Titan.LONGLINK_STATUS_SESSION_FAIL_AUTH:
                type = LongLinkReportStatus.LONG_LINK_SESSION_FAILED;
                break;

            default:
                //unknown
        }

        return type.getStatus();
    }


    /**
     * The main process of an Android app runs under its package name by default, so a match with
     * the current process name marks the main process.
     */
    private static boolean isMainProcess(Context context) {
        String currentProcName = ProcessNameUtil.currentProcessName();
        return SafeCollections.equals(SafeCollections.getPackageName(context), (Object) currentProcName);
    }
}
