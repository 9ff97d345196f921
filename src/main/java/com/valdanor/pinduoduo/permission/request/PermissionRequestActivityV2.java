/*
 * Extends the request activity with a recovery step. It records which activity launched it. If it
 * is destroyed before any permission result arrives and the launcher was MainFrameActivity, it
 * relaunches the same request intent from that activity once that activity is on top again.
 * onCreate captures the intent and launcher details, onRequestPermissionsResult marks that a
 * result came, and onDestroy schedules restoreRequest on the main handler, which checks the top
 * activity every 100 ms.
 */
package com.valdanor.pinduoduo.permission.request;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class PermissionRequestActivityV2 extends PermissionRequestActivity {

    private static final String TAG = "PermissionRequestActivityV2";

    private Intent originalIntent;
    private boolean resultReceived = false;
    /**
     * Task id of the launching activity, or -1 when unknown. It is only logged next to
     * getTaskId().
     */
    private int taskId = -1;

    /**
     * Class name and hex hash of the launching activity, as put into the intent by
     * startPermissionRequest. Only the name is used to decide whether and from where the request
     * is restored.
     */
    private String topActivityName = "";
    private String topActivityHash = "";
    private int restoreTryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Kept so the same request can be relaunched if this instance is destroyed before a
            // result. It stays null when the base class finished early, as no request was made.
            originalIntent = isFinishing() ? null : intent;
            taskId = intent.getIntExtra("task_id", -1);

            topActivityName = intent.getStringExtra("activity_name");
            topActivityHash = intent.getStringExtra("activity_hash");
            Logger2.debug(TAG, "taskId check, origin: " + taskId + ", new: " + getTaskId() + ", topActivityName: " + topActivityName + ", topActivityHash: " + topActivityHash);
        }

        Logger2.info(TAG, "request onCreate");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Set before delegating, so that a later onDestroy sees that no relaunch is needed.
        resultReceived = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A relaunch is scheduled only when three conditions hold: no result came, the request was
        // actually made, and it was started from MainFrameActivity.
        if (!resultReceived && originalIntent != null && SafeCollections.safeEquals("com.valdanor.pinduoduo.ui.activity.MainFrameActivity", topActivityName)) {
            ThreadPool.getInstance().getMainHandler(ThreadBiz.CS).postDelayed("perm_activity_restore", this::restoreRequest, 100L);
        }
    }

    // 结果未返回就被销毁时，等原页面回到前台后重新拉起请求，最多重试 3 次
    private void restoreRequest() {
        // Trace: the checks at counts 0, 1 and 2 each fail and post a new try, so the fourth call
        // returns here and the attempts stop.
        if (restoreTryCount >= 3) {
            return;
        }
        Activity topActivity = com.valdanor.pinduoduo.util.ActivityTracker.getInstance().getTopActivity();
        // The relaunch starts from an activity of the same class as the launcher. Only the class
        // name is matched, not the recorded hash.
        if (!com.valdanor.pinduoduo.util.ActivityTracker.isActivityDead(topActivity) && TextUtils.equals(topActivity.getClass().getName(), topActivityName)) {
            SensitiveApiGuard.startActivitySafe(topActivity, originalIntent);
            Logger2.info(TAG, "restore request");
        } else {
            restoreTryCount++;
            ThreadPool.getInstance().getMainHandler(ThreadBiz.CS).postDelayed("perm_activity_restore", this::restoreRequest, 100L);
            Logger2.info(TAG, "restore not start, try cnt: " + restoreTryCount + ", current: " + topActivity);
        }


    }
}
