/*
 * Hosts one runtime permission request in an otherwise empty activity. onCreate reads the request
 * from intent extras, may show an explanatory popup, and asks the system for the permissions, or
 * opens settings below Android 6.0. The system result arrives in onRequestPermissionsResult, which
 * passes it to PermissionRequestHelper on either the default or the simple path, as chosen by the
 * "default" extra. A process-wide reentryCount tracks live request instances: each instance adds
 * one in onCreate and takes one away exactly once, at its result or in onDestroy, whichever comes
 * first. onDestroy also drops this request's pending callbacks and hides any popup it owns.
 */
package com.valdanor.pinduoduo.permission.request;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.permission.popup.PermissionPopup;
import com.valdanor.pinduoduo.startup.StartupAbHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * activity for request permission
 */
public class PermissionRequestActivity extends Activity {

    private static final String TAG = "PermissionRequestActivity";

    /**
     * Picks the result path. True, which is also the extra's default, routes to
     * onPermissionRequestResult, which may report a toast event or send the user to settings.
     * False routes to onSimpleRequestResult, which only reports success or failure.
     */
    private boolean useDefault;
    // confirm callback 回调码
    private int callbackCode;
    // jump settings callback 回调码
    private int settingCallbackCode;
    /**
     * Set only by the PermissionPopup.showPopup path. The showPopupInto path draws into this
     * activity's own view and leaves this null, so onDestroy has nothing to hide in that case.
     */
    private PermissionPopup popup;
    /**
     * This text and the two that follow are passed unchanged to the settings prompt on the default
     * result path.
     */
    private String htmlString;
    private String confirmText;
    private String cancelText;
    private Map<String, String> pageContext;

    // 统计该 AC reentry 数量，仅在进程存活期间有效
    public static final AtomicInteger reentryCount = new AtomicInteger(0);

    /**
     * 统计数据，用于判断本轮声明周期是否已经算过 reentry -1，保证无论多少个声明周期，只需要一次 reentry -1
     */
    private boolean resultCounted = false;

    /**
     * True only when the AB switch is on (it defaults to on), the device runs Android 12L (S_V2)
     * or later, and at least one request instance is still counted. For example, with one instance
     * alive the count is 1, so a second launch is refused.
     */
    public static boolean isReentryLimited() {
        boolean enable = StartupAbHelper.getAb("ab_permission_limit_reentry_6250", true);
        return enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && reentryCount.get() > 0;
    }

    /**
     * Returns a fresh empty map on each call when no context was passed, so anything written into
     * that map is not kept.
     */
    public Map<String, String> getPageContext() {
        if (pageContext == null) {
            return new HashMap<>();
        }
        return pageContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The empty layout is set before the reentry check, and its root view is reused below as
        // the host for showPopupInto.
        View view = inflater.inflate(R.layout.permission_empty, null);
        setContentView(view);
        if (isReentryLimited()) {
            Logger2.info(TAG, "reentry count " + reentryCount.get());
            // The refused instance still counts itself because its onDestroy will take one away.
            // For example, the count goes from 1 to 2 here and drops back to 1 when this instance
            // is destroyed, which leaves the first request's count untouched.
            reentryCount.incrementAndGet();
            finish();
            return;
        }

        reentryCount.incrementAndGet();
        Intent intent = getIntent();
        Logger2.info(TAG, "PermissionRequestActivity onCreate");
        if (intent != null) {
            try {

                useDefault = intent.getBooleanExtra("default", true);
                callbackCode = intent.getIntExtra("callbackCode", 0);
                settingCallbackCode = intent.getIntExtra("settingCallbackCode", 0);
                // Only a Map is kept. Any other serialized value leaves pageContext null, and
                // getPageContext then falls back to an empty map.
                Serializable pageContext = intent.getSerializableExtra("page_context");
                if (pageContext instanceof Map) {
                    this.pageContext = (Map<String, String>) pageContext;
                }
                String[] permissions = intent.getStringArrayExtra("permissions");
                htmlString = intent.getStringExtra("htmlString");
                // The popup is shown only when the caller asked for it and no popup exists yet.
                // The helper sets show_popup for SceneCallBack callers.
                if (intent.getBooleanExtra("show_popup", false) && popup == null) {
                    String scene = intent.getStringExtra("scene");
                    if (AbTestManager.getAbTest().isFlowControl("ab_permission_new_popup_6470", true)) {
                        PermissionPopup.showPopupInto(this, view, scene, permissions);
                    } else {
                        popup = PermissionPopup.showPopup(this, scene, permissions);
                    }
                }
                confirmText = intent.getStringExtra("confirmText");
                cancelText = intent.getStringExtra("cancelText");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The permissionCode extra becomes the request code the system returns with
                    // the result. PermissionRequestHelper later maps that code to a permission
                    // name and a toast. When the extra is absent the code is 0, which falls to the
                    // helper's default branch.
                    ActivityCompat.requestPermissions(this,
                            permissions, intent.getIntExtra("permissionCode", 0));
                } else {
                    // Android 6.0 以下，open the application settings window
                    PermissionRequestHelper.openSettingForLowVersion(this, permissions, settingCallbackCode);
                }

                Logger2.info(TAG, "onCreate.getIntent.useDefault:%s, callbackCode:%d, settingCallbackCode:%d," +
                                " specificHtmlString:%s, specificConfirmText:%s, specificCancelText:%s",
                        useDefault, callbackCode, settingCallbackCode, htmlString, confirmText, cancelText);
            } catch (Exception e) {
                // A failure here is only logged. The activity stays open with whatever fields were
                // read before the exception.
                Logger2.info(TAG, e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // resultCounted makes the decrement happen only once, whether the result or onDestroy
        // comes first.
        if (!resultCounted) {
            resultCounted = true;
            reentryCount.decrementAndGet();
        }
        if (useDefault) {
            PermissionRequestHelper.onPermissionRequestResult(this,
                    requestCode, permissions, grantResults, callbackCode, settingCallbackCode, htmlString,
                    confirmText, cancelText);
        } else {
            PermissionRequestHelper.onSimpleRequestResult(this,
                    requestCode, permissions, grantResults, callbackCode);
        }


        StringBuilder stringBuilder = new StringBuilder();
        // The log pairs names with results by index, so it is built only when both arrays have the
        // same length.
        if (permissions.length == grantResults.length) {
            for (int i = 0; i < permissions.length; i++) {
                stringBuilder.append(permissions[i]).append(" grant result:").append(grantResults[i]).append("\n");
            }
            Logger2.info(TAG, "onRequestPermissionsResult.useDefault:" + useDefault + "\n" + stringBuilder.toString());
        } else {
            Logger2.error(TAG, "onRequestPermissionsResult.permission & grantResults length not equal");
        }
    }

    private void removeCallbacks() {
        // Both codes are removed even if a result handler already removed them. This leaves no
        // entry behind when the activity closes without a result.
        PermissionRequestHelper.removeCallbacks(callbackCode, settingCallbackCode);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!resultCounted) {
            resultCounted = true;
            reentryCount.decrementAndGet();
        }
        removeCallbacks();
        if (popup != null) {
            popup.hidePopup();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the activity without a transition.
        // finishAndRemoveTask below does the same.
        overridePendingTransition(0, 0);
    }

    @Override
    public void finishAndRemoveTask() {
        super.finishAndRemoveTask();
        overridePendingTransition(0, 0);
    }
}
