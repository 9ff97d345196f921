/*
 * Holds the page that issued an upgrade request through weak references, so keeping a host does
 * not keep the page alive. getActivity resolves that page to an Activity, and isUnavailable tells
 * callers whether it can still show a toast or dialog.
 */
package com.valdanor.app_upgrade;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * 代表升级请求发出的上下文。
 *
 */
public class AppUpgradeHost {
    /**
     * Activity类型的上下文
     */
    private WeakReference<Activity> activityRef;
    /**
     * Fragment类型的上下文
     */
    private WeakReference<Fragment> fragmentRef;

    public AppUpgradeHost(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * 返回上下文封装的 activity 对象。
     */
    public Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        } else {
            Fragment fragment = fragmentRef.get();
            return fragment != null ? fragment.getActivity() : null;
        }
    }

    /**
     * 上下文是否已经不可用
     */
    public boolean isUnavailable() {
        // The Activity branch checks isDestroyed only on API 17 and above, because the method does
        // not exist earlier. The Fragment branch counts the host as unavailable when the fragment
        // is hidden, detached, being removed or has no activity.
        if (activityRef != null) {
            Activity activity = activityRef.get();
            return activity == null || activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
        } else {
            Fragment fragment = fragmentRef.get();
            return fragment == null || fragment.isHidden() || fragment.isDetached()
                    || fragment.isRemoving() || fragment.getActivity() == null;
        }
    }
}
