/*
 * Shows an explanatory banner for the first requested permission that still needs granting.
 * findPopupBean maps that permission to a PopupBean, which supplies the icon, title and text. The
 * banner is then either shown as a floating PopupWindow over the activity's decor view after a
 * configured delay, or added straight into a LinearLayout. For the floating path, the static
 * isShowing flag lets only one popup exist at a time until hidePopup clears it, and the
 * per-instance dismissed flag cancels a show that is still waiting.
 */
package com.valdanor.pinduoduo.permission.popup;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvetor.android.common.util.BarUtils;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeAccess;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PermissionPopup extends PopupWindow {
    /**
     * Searched in this order, and for each permission the first bean whose list contains it is
     * used. These shared instances are returned as they are, except for camera scene variants.
     */
    private static final List<PopupBean> beans = Arrays.asList(
            new CalendarPopupBean(),
            new CameraPopupBean(),
            new ContactsPopupBean(),
            new LocationPopupBean(),
            new MicrophonePopupBean(),
            new StoragePopupBean()
    );
    private static final String TAG = "PermissionPopup";
    /**
     * Shared by all popups: createPopup sets it and only hidePopup clears it, so while it is true
     * every new floating popup is refused.
     */
    private static final AtomicBoolean isShowing = new AtomicBoolean(false);
    /**
     * Set by hidePopup so that a show still queued on the main handler is skipped.
     */
    private final AtomicBoolean dismissed = new AtomicBoolean(false);

    public PermissionPopup(View contentView) {
        super(contentView);
    }

    /**
     * Returns null when no bean matches or another floating popup already holds the slot.
     */
    public static PermissionPopup showPopup(Activity activity, String scene, String... permissions) {
        PopupBean popupBean = findPopupBean(activity, scene, permissions);
        if (popupBean != null) {
            return createPopup(activity, popupBean);
        }
        return null;
    }

    /**
     * Nothing is added unless a bean matches and root is a LinearLayout.
     */
    public static void showPopupInto(Activity activity, View root, String scene, String... permissions) {
        PopupBean popupBean = findPopupBean(activity, scene, permissions);
        if (popupBean != null) {
            inflatePopupInto(activity, root, popupBean);
        }
    }

    public static PopupBean findPopupBean(Activity activity, String scene, String... permissions) {
        Logger2.i(TAG, "[tryShowPopup] invoke");
        // Below API 23 permissions are granted at install time, so there is nothing to explain.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger2.i(TAG, "android version < 23");
            return null;
        }
        if (permissions == null || permissions.length == 0) {
            Logger2.i(TAG, "permission is invalid");
            return null;
        }

        String targetPermission = null;
        PopupBean targetPermissionBean = null;

        // Permissions are checked in argument order. Empty entries, granted ones and ones with no
        // bean are skipped. Example: for CAMERA then RECORD_AUDIO with the camera already granted,
        // the result is MicrophonePopupBean.
        for (String permission : permissions) {
            if (!TextUtils.isEmpty(permission)) {
                // Each permission is checked on its own, so one granted permission does not hide a
                // later one.
                boolean needRequest = PermissionManager.needRequestPermission(activity, new String[]{permission});
                if (needRequest) {
                    Iterator iterator = SafeAccess.iterator(beans);
                    while (iterator.hasNext()) {
                        PopupBean bean = (PopupBean) iterator.next();
                        if (bean.getPermissions().contains(permission)) {
                            targetPermission = permission;
                            targetPermissionBean = bean;
                            break;
                        }
                    }
                    // Stops the outer loop once a bean is found; the inner break only leaves the
                    // bean search.
                    if (targetPermissionBean != null) {
                        break;
                    }
                }
            }
        }

        if (targetPermissionBean == null) {
            Logger2.i(TAG, "target permission bean is not found");
            return null;
        }

        Logger2.i(TAG, "targetPermission is " + targetPermission);
        // Scenes only affect camera beans. Any other scene keeps the default CameraPopupBean, and
        // a variant is created fresh on each call.
        if (!TextUtils.isEmpty(scene) && targetPermissionBean instanceof CameraPopupBean) {
            if (SafeAccess.stringEquals("camera", scene)) {
                targetPermissionBean = new CameraCommentPopupBean();
            } else if (SafeAccess.stringEquals("face_verify", scene)) {
                targetPermissionBean = new CameraFaceVerifyPopupBean();
            } else if (SafeAccess.stringEquals("scan", scene)) {
                targetPermissionBean = new CameraScanPopupBean();
            }
        }

        return targetPermissionBean;
    }

    static PermissionPopup createPopup(Activity activity, PopupBean popupBean) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // Not attached, so the decor view is used only for layout parameters.
        View popupView = LayoutInflater.from(activity).inflate(R.layout.permission_popup_layout, root, false);
        // Icon, title and content views of permission_popup_layout
        ImageView iconView = popupView.findViewById(2131231187);
        TextView titleView = popupView.findViewById(2131231727);
        TextView contentView = popupView.findViewById(2131231726);
        // A missing view is simply left unset rather than causing a failure.
        if (iconView != null) {
            iconView.setImageResource(popupBean.getIconRes());
        }
        if (titleView != null) {
            titleView.setText(popupBean.getTitleRes());
        }
        if (contentView != null) {
            contentView.setText(popupBean.getContentRes());
        }
        popupBean.getPermissions();
        // Claims the single slot atomically. A second call gets null even if the first popup is
        // not visible yet.
        if (!isShowing.getAndSet(true)) {
            PermissionPopup permissionPopup = new PermissionPopup(popupView);
            permissionPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            permissionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A tap anywhere on the banner hides it and frees the slot.
            popupView.setOnClickListener(v -> dismissPopupOnClick(permissionPopup, v));
            // The delay comes from config, in milliseconds. An unset value ("0") or a value that
            // cannot be parsed (-1) falls back to 800 ms; "1500" gives 1500 ms.
            long delay = NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration("permission_popup_delay_time_long_6400", "0"), -1L);
            if (delay < 1L) {
                delay = 800L;
            }
            // The popup is returned before it is visible; the show runs later on the main thread.
            HandlerBuilder.getMainHandler(ThreadBiz.SA)
                    .postDelayed("PermissionPopup#realShowPopup",
                            () -> realShowPopup(permissionPopup, root),
                            delay);
            return permissionPopup;
        } else {
            Logger2.e(TAG, "already show");
            return null;
        }
    }

    private static void dismissPopupOnClick(PermissionPopup popup, View v) {
        popup.hidePopup();
    }

    private static void realShowPopup(final PermissionPopup permissionPopup, final ViewGroup root) {
        try {
            // If hidePopup ran during the delay, the popup is never shown.
            if (!permissionPopup.dismissed.get()) {
                Logger2.i(TAG, "real show");
                permissionPopup.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
            }
        } catch (Exception ex) {
            // A failed show is logged and the popup hidden, so isShowing is released.
            Logger2.logException(TAG, ex);
            permissionPopup.hidePopup();
        }
    }

    static void inflatePopupInto(Activity activity, View root, PopupBean popupBean) {
        // Other root types are ignored. This path has no delay and does not use the isShowing
        // slot.
        if (!(root instanceof LinearLayout)) {
            return;
        }
        LinearLayout linearLayoutRoot = (LinearLayout) root;

        BarUtils.setStatusBarColor(activity.getWindow());

        View popupView = LayoutInflater.from(activity).inflate(R.layout.permission_popup_layout, linearLayoutRoot, false);
        ImageView iconView = popupView.findViewById(2131231187);
        TextView titleView = popupView.findViewById(2131231727);
        TextView contentView = popupView.findViewById(2131231726);
        if (iconView != null) {
            iconView.setImageResource(popupBean.getIconRes());
        }
        if (titleView != null) {
            titleView.setText(popupBean.getTitleRes());
        }
        if (contentView != null) {
            contentView.setText(popupBean.getContentRes());
        }
        popupBean.getPermissions();
        // The top margin equals the status bar height, so the banner starts below the status bar.
        int topMargin = ScreenUtil.getStatusBarHeight(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = topMargin;
        // Added as the last child of the root.
        linearLayoutRoot.addView(popupView, layoutParams);
    }

    public void hidePopup() {
        try {
            // Marked before dismissing so a pending realShowPopup sees it.
            dismissed.getAndSet(true);
            dismiss();
        } catch (Exception ex) {
            Logger2.logException(TAG, ex);
        } finally {
            // Runs even if dismiss throws, so the shared slot is always freed.
            isShowing.getAndSet(false);
        }
    }
}
