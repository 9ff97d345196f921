/*
 * Drives a search-list header that shows a spinning loading icon while printers are scanned and a
 * refresh link when idle. Tapping refresh, or calling startLoading, first checks the Bluetooth
 * admin permission, which toasts a prompt when it is missing. A granted refresh hides the link,
 * shows the icon and asks the PrinterManager singleton to scan. startLoading and stopLoading swap
 * the two views around a rotate animation.
 */
package com.valdanor.deliver.printer.holder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.printer.PrinterManager;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;

public class SearchPrinterHeaderHolder extends StringHolder {
    /**
     * Kept apart from the inherited efixTag, so patches for this class do not go through
     * StringHolder's invoker.
     */
    public static PatchInvoker efixTag2;
    private TextView refreshView;
    private ImageView loadingIcon;

    public SearchPrinterHeaderHolder(View itemView) {
        super(itemView);
        if (PatchProxy.proxy(new Object[]{itemView}, this, efixTag2, false, 1976).intercepted) {
            return;
        }
        loadingIcon = (ImageView) findView(R.id.iv_loading);
        loadingIcon.setImageResource(R.drawable.icon_loading_blue_path);
        refreshView = (TextView) findView(R.id.tv_refresh);
        // The link starts hidden and only appears once stopLoading finds an animation on the icon.
        refreshView.setVisibility(View.GONE);
        refreshView.setOnClickListener(v -> onRefreshClicked(v));
    }

    private void onRefreshClicked(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, efixTag2, false, 2026).intercepted) {
            return;
        }
        if(hasBluetoothPermission()) {
            refreshView.setVisibility(View.GONE);
            SafeCollections.setVisibility(loadingIcon, View.VISIBLE);
            PrinterManager.getInstance().startScan();
        }
    }

    public boolean hasBluetoothPermission(){
        PatchResult patchResult = PatchProxy.proxy(this, efixTag2, false, 1983);
        if (patchResult.intercepted) {
            // An intercepting patch supplies the answer, which must be a Boolean or the cast
            // fails.
            return (Boolean) patchResult.result;
        }
        // Only BLUETOOTH_ADMIN is checked. Both outcomes are logged at error level, and a denial
        // also shows a toast asking the user to enable the permission.
        if (SafeSystemCalls.safeCheckSelfPermission(itemView.getContext(), Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) {
            Logger2.e("SearchPrinterHeaderHolder", "has no blue permission");
            ToastUtil.showTextInContext(itemView.getContext(), "请先开启蓝牙权限");
            return false;
        }else{
            Logger2.e("SearchPrinterHeaderHolder", "has blue permission");
            return true;
        }
    }

    public void startLoading() {
        if (PatchProxy.proxy(this, efixTag2, false, 1996).intercepted) {
            return;
        }
        if (!hasBluetoothPermission()) {
            return;
        }
        // A rotation that is still running is cancelled before the new one replaces it.
        if (loadingIcon.getAnimation() != null && !loadingIcon.getAnimation().hasEnded()) {
            loadingIcon.getAnimation().cancel();
        }
        // stopLoading hides the icon, so it is shown again before the new rotation starts.
        SafeCollections.setVisibility(loadingIcon, View.VISIBLE);
        refreshView.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.uikit_rotate_animation);
        loadingIcon.startAnimation(animation);
    }

    public void stopLoading() {
        if (PatchProxy.proxy(this, efixTag2, false, 2025).intercepted) {
            return;
        }
        // Does nothing if startLoading never attached an animation, so the icon and the link then
        // stay as they were.
        if (loadingIcon.getAnimation() != null) {
            loadingIcon.getAnimation().cancel();
            SafeCollections.setVisibility(loadingIcon, View.GONE);
            refreshView.setVisibility(View.VISIBLE);
        }
    }
}
