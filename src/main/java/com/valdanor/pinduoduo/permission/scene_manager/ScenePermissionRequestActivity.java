/*
 * Runs one system permission dialog for ScenePermissionRequester. onCreate reads the request code,
 * permissions, scene ids and caller name from the launching intent, may fill an explanatory
 * banner, and then calls ActivityCompat.requestPermissions. The dialog result goes straight to
 * ScenePermissionRequester.onRequestPermissionsResult, and a setup failure goes to
 * onRequestPermissionException. If the activity is destroyed before any result arrives and it was
 * started from MainFrameActivity, it relaunches the same intent once that activity is on top
 * again, polling on the main handler every 100 ms.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetor.android.common.util.BarUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.util.ActivityTracker;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts one system permission request built from the intent extras. It may show a scene banner
 * explaining the request, and it forwards results to ScenePermissionRequester.
 */
public class ScenePermissionRequestActivity extends Activity {

    /**
     * Pixel sizes converted from 8, 20 and 24 dp once, when the class loads.
     */
    public static final int HORIZONTAL_MARGIN = ScreenUtil.dip2px(8);
    public static final int IMAGE_WIDTH = ScreenUtil.dip2px(20);
    public static final int IMAGE_HEIGHT = ScreenUtil.dip2px(24);
    /**
     * Kept so restoreRequest can relaunch exactly the same request; set to null after a setup
     * failure so onDestroy schedules no restore.
     */
    private Intent requestIntent;
    /**
     * Overwritten from the "activity_name" extra and compared with the class name of the top
     * activity when deciding whether to restore.
     */
    private String activityName = "";
    private int restoreAttempts = 0;
    /**
     * Set once the system reports a result; onDestroy restores the request only while this is
     * still false.
     */
    private boolean resultReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.permission_scene, null);
        setContentView(view);
        Intent intent = getIntent();
        if (intent != null) {
            // Declared outside the try so the catch can report it; a failure before the extra is
            // read, or with code 0, reaches no requester callback.
            int requestCode = 0;
            try {
                requestIntent = intent;
                requestCode = intent.getIntExtra("request_code", 0);
                String[] permissions = intent.getStringArrayExtra("permissions");
                activityName = intent.getStringExtra("activity_name");
                // The banner is filled before the system request is made.
                dispatchRequest(intent.getStringExtra("permission_id"), intent.getStringExtra("permission_scene"), permissions, intent.getStringExtra("permission_sub_scene"));
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                Logger.i("Pdd.ScenePermissionRequestActivity", "onCreate.PermissionRequestBuilder@%s, permissions:%s", requestCode, Arrays.toString(permissions));
            } catch (Exception exception) {
                Logger.logException("Pdd.ScenePermissionRequestActivity", exception);
                requestIntent = null;
                finish();
                if (requestCode > 0) {
                    ScenePermissionRequester.onRequestPermissionException(requestCode);
                }
            }
        } else {
            Logger.i("Pdd.ScenePermissionRequestActivity", "onCreate.intent is null");
        }
    }

    /**
     * Two lookups: with a permission id, a scene is required, getSceneInfo must give exactly two
     * entries (image URL and name) and the title becomes the text; without an id, getGroupForScene
     * must give exactly three entries (image, name, text). The banner is shown only when every
     * part is non-empty; otherwise it stays as the layout declares it.
     */
    private void dispatchRequest(String permissionId, String permissionScene, String[] permissions, String permissionSubScene) {
        if (!TextUtils.isEmpty(permissionId)) {
            if (TextUtils.isEmpty(permissionScene)) {
                return;
            }
            List<String> grouInfo = ScenePermissionConfig.getInstance().getSceneInfo(permissionId);
            String title = ScenePermissionConfig.getInstance().getPermissionTitle(permissionId, permissionScene);
            if (SafeUtils.size(grouInfo) == 2 && !TextUtils.isEmpty(SafeUtils.get(grouInfo, 0)) && !TextUtils.isEmpty(SafeUtils.get(grouInfo, 1)) && !TextUtils.isEmpty(title)) {
                showScene(SafeUtils.get(grouInfo, 0), SafeUtils.get(grouInfo, 1), title);
            }
        } else {
            if (permissions == null || permissions.length == 0) {
                return;
            }
            List<String> sceneInfo = ScenePermissionConfig.getInstance().getGroupForScene(permissions, permissionSubScene);
            if (SafeUtils.size(sceneInfo) == 3 && !TextUtils.isEmpty(SafeUtils.get(sceneInfo, 0)) && !TextUtils.isEmpty(SafeUtils.get(sceneInfo, 1)) && !TextUtils.isEmpty(SafeUtils.get(sceneInfo, 2))) {
                showScene(SafeUtils.get(sceneInfo, 0), SafeUtils.get(sceneInfo, 1), SafeUtils.get(sceneInfo, 2));
            }
        }
    }

    private void showScene(String imgUrl, String name, String content) {
        BarUtils.setStatusBarColor(getWindow());
        View sceneView = findViewById(2131230884);
        SafeUtils.setVisibility(sceneView, View.VISIBLE);
        // The layout params are replaced: full width, wrapped height, pushed below the status bar
        // and inset by the 8 dp margin on both sides.
        LinearLayout.LayoutParams sceneViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sceneViewParams.topMargin = ScreenUtil.getStatusBarHeight(this);
        sceneViewParams.leftMargin = sceneViewParams.rightMargin = HORIZONTAL_MARGIN;
        sceneView.setLayoutParams(sceneViewParams);

        ImageView spot = (ImageView) findViewById(2131231194);
        // The icon is decoded at the 20 by 24 dp pixel size and fitted centered.
        GlideUtils.with(this).load(imgUrl).asBitmap().fitCenter().decodeDesiredSize(IMAGE_WIDTH, IMAGE_HEIGHT).into(spot);
        SafeUtils.setText((TextView) findViewById(2131231752), name);
        SafeUtils.setText((TextView) findViewById(2131231751), content);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        resultReceived = true;
        Logger.i("Pdd.ScenePermissionRequestActivity", "onRequestPermissionsResult.PermissionRequestBuilder@%s,permissions:%s,result:%s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
        // Results are not interpreted here; the requester receives this activity along with the
        // raw arrays.
        ScenePermissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A restore needs all three: no result yet, a kept intent, and a launch from
        // MainFrameActivity.
        if (!resultReceived && requestIntent != null
                && SafeUtils.equals("com.valdanor.pinduoduo.ui.activity.MainFrameActivity", activityName)) {
            HandlerBuilder.getMainHandler(ThreadBiz.HX).postDelayed("perm_activity_restore", this::restoreRequest, 100L);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the closing transition, so the activity vanishes
        // without animation; finishAndRemoveTask below does the same.
        overridePendingTransition(0, 0);
    }

    @Override
    public void finishAndRemoveTask() {
        super.finishAndRemoveTask();
        overridePendingTransition(0, 0);
    }

    /**
     * With the count starting at 0, up to four checks run 100 ms apart: three failures raise the
     * count to 3 and the fourth call stops; a successful relaunch neither counts nor reposts.
     */
    private void restoreRequest() {
        if (restoreAttempts >= 3) {
            // retry 3 times only.
            return;
        }
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        if (!ActivityTracker.isActivityDead(activity)
                && TextUtils.equals(activity.getClass().getName(), activityName)) {
            // Starting the saved intent from the top activity creates a new instance of this
            // activity that repeats the request with the same extras.
            SensitiveApiGuard.startActivitySafe(activity, requestIntent);
            Logger.i("Pdd.ScenePermissionRequestActivity", "restoreRequest");
        } else {
            restoreAttempts++;
            HandlerBuilder.getMainHandler(ThreadBiz.HX).postDelayed("perm_activity_restore", this::restoreRequest, 100L);
            Logger.i("Pdd.ScenePermissionRequestActivity", "restoreRequest not start, try cnt: " + restoreAttempts + ", current: " + activity);
        }
    }
}
