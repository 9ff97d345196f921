/*
 * Shows a list of function tiles from a wallet-and-shopping response in a RecyclerView and routes
 * each tap by the tile's code. setData stores the response and refreshes the list. getItemCount
 * and each holder's bind read that same stored Data, and bind attaches a click listener that
 * captures the Data and the tile. A tap runs onItemClicked, then handleClick, which picks a branch
 * by code: an SMS link behind a status check and possibly a real-name check, a count-down alert
 * dialog, a station waybill flow, or a plain URL jump.
 */
package com.valdanor.deliver.personal.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.AuthUtils;
import com.valdanor.foundation.basekit.utils.WayBillOpenUtils;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.monitor.MonitorSnapshot;
import com.valdanor.router.Router;

import java.util.HashMap;

public class CommonFuncAdapter extends RecyclerView.Adapter<CommonFuncAdapter.CommonFuncViewHolder> {
    /**
     * Null until setData runs; while it or its itemList is null, the list shows no rows.
     */
    private WalletAndShoppingInfoResponse.Data walletData;

    /**
     * Replaces the whole data set and redraws every row; only the reference is kept, so later
     * changes to the same Data object show only after another refresh.
     */
    public void setData(WalletAndShoppingInfoResponse.Data data) {
        walletData = data;
        notifyDataSetChanged();
    }

    @Override
    public CommonFuncViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.personal_common_func_item, parent, false);
        return new CommonFuncViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CommonFuncViewHolder holder, int position) {
        // The item count is passed in so the image-load listener can tell whether this row is the
        // last one.
        holder.bind(walletData, position, getItemCount());
    }

    @Override
    public int getItemCount() {
        if (walletData == null || walletData.itemList == null) {
            return 0;
        }
        return SafeCollections.size(walletData.itemList);
    }


    /**
     * Finds its three views once per inflated row; bind reuses them for every position it is
     * given.
     */
    static class CommonFuncViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;
        ImageView iconView;
        TextView titleView;


        public CommonFuncViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imageView);
            titleView = itemView.findViewById(R.id.textView);
            labelView = itemView.findViewById(R.id.tv_label);
        }

        public void bind(WalletAndShoppingInfoResponse.Data data, int position, int count) {
            // Checks each step from Data to the item at this position; if any check fails, only a
            // log line is written, and the holder's views and click listener keep whatever an
            // earlier bind left.
            if (data != null && data.itemList != null && SafeCollections.size(data.itemList) > position
                    && SafeCollections.get(data.itemList, position) != null) {
                WalletAndShoppingInfoResponse.ItemInfo item = SafeCollections.get(data.itemList, position);
                if (!TextUtils.isEmpty(item.name)) {
                    labelView.setVisibility(View.VISIBLE);
                    SafeCollections.setText(labelView, item.name);
                } else {
                    // INVISIBLE keeps the label's layout space, while the red-dot text below uses
                    // GONE and gives its space up.
                    labelView.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(item.iconUrl)) {
                    SafeCollections.setVisibility(iconView, View.VISIBLE);
                    GlideUtils.with(itemView.getContext()).load(item.iconUrl).loadMonitorListener(new GlideUtils.LoadMonitor() {
                        @Override
                        public void onLoadFailed(MonitorSnapshot monitorSnapshot, Exception e, Object model, Target target, boolean isFirstResource) {
                            PLog.e("CommonFuncAdapter", "GlideUtils onException");
                        }

                        @Override
                        public void onLoadSucceeded(MonitorSnapshot monitorSnapshot, Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // position and count are captured at bind time, so with 4 items only
                            // the load for position 3 logs success.
                            if (position == count - 1) {
                                PLog.i("CommonFuncAdapter", "GlideUtils onResourceReady");
                            }

                        }
                    }).into(iconView);
                } else {
                    SafeCollections.setVisibility(iconView, View.INVISIBLE);
                }
                WalletAndShoppingInfoResponse.RedDot redDot = item.redDot;
                if (redDot != null && !TextUtils.isEmpty(redDot.text)) {
                    SafeCollections.setText(titleView, redDot.text);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                // The listener closes over this bind's Data and item, and rebinding the holder
                // replaces it.
                itemView.setOnClickListener((v) -> onItemClicked(data, item, v));
            } else {
                PLog.i("CommonFuncAdapter", "bind data found illegal params");
            }

        }

        private void onItemClicked(WalletAndShoppingInfoResponse.Data data, WalletAndShoppingInfoResponse.ItemInfo item, View view) {
            handleClick(data, item);
        }

        private void handleClick(WalletAndShoppingInfoResponse.Data data, WalletAndShoppingInfoResponse.ItemInfo item) {
            PLog.i("CommonFuncAdapter", "handleClick, code: " + item.code);
            // Codes 10, 30 and 50 each have their own branch and never reach the plain jumpUrl
            // open at the end, even when jumpUrl is set.
            if (item.code == 10) {
                try {
                    HashMap<String, Object> params = item.data;
                    // Both keys must be present and the url must be a String; otherwise the tap
                    // does nothing.
                    if (params != null
                            && params.get("sms_account_url") instanceof String
                            && params.get("sms_status") != null) {
                        if (itemView.getContext() instanceof FragmentActivity) {
                            // The status must be stored as a Double, or the cast throws
                            // ClassCastException, which the catch below logs; intValue truncates,
                            // so 4.0 and 4.9 both become 4.
                            int status = ((Double) params.get("sms_status")).intValue();
                            String url = (String) params.get("sms_account_url");
                            // When authRequired is true the link opens at once. Otherwise it opens
                            // only from onAuthPassed.
                            if (AuthUtils.authRequired) {
                                handleSmsClick(status, url, (FragmentActivity) itemView.getContext());
                            } else
                                AuthUtils.checkRealNameWithContext(30, new AuthUtils.AuthCallback() {
                                    @Override
                                    public void onAuthPassed() {
                                        handleSmsClick(status, url, (FragmentActivity) itemView.getContext());
                                    }
                                }, itemView.getContext());
                        }
                    }
                } catch (Exception e) {
                    PLog.e("CommonFuncAdapter", Log.getStackTraceString(e));
                }
            } else if (item.code == 30) {
                // Reads the alert from the Data captured at bind time; with no alert or a context
                // that is not a FragmentActivity, the tap does nothing.
                WalletAndShoppingInfoResponse.AlertInfo alert = data.alertInfo;
                if (alert != null && itemView.getContext() instanceof FragmentActivity) {
                    DialogUtil.showCountDownDialog((FragmentActivity) itemView.getContext(), 0, alert.title, alert.text, "取消", "去举报", 2, new CommonAlertDialog.ButtonListener() {
                        @Override
                        public void onRightClick(View v) {
                            // Runs the interface's default right-click handling before opening the
                            // alert's jumpUrl.
                            CommonAlertDialog.ButtonListener.super.onRightClick(v);
                            UrlRouter.getInstance().open(itemView.getContext(), alert.jumpUrl);
                        }
                    }, 5000);
                }
            } else if (item.code == 50) {
                HashMap<String, Object> params = item.data;
                // only an explicit "open_flag" of true opens the item's link directly
                boolean isStationWayBillOpen = false;
                if (params != null && SafeCollections.getFromMap(params, "open_flag") instanceof Boolean) {
                    isStationWayBillOpen = NullUnboxGuard.unboxBoolean((Boolean) SafeCollections.getFromMap(params, "open_flag"));
                }
                // An explicit open_flag wins, then the stored preference; the open-waybill dialog
                // is shown only when both are false.
                if (isStationWayBillOpen) {
                    Router.build(item.jumpUrl).go(itemView.getContext());
                } else if (UserPrefs.isStationWaybillOpen()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("from", 2);
                    Router.build("perfect_info_page").with(bundle).go(itemView.getContext());
                } else {
                    // Without a FragmentActivity there is no fragment manager for the dialog, so
                    // the tap does nothing.
                    if (itemView.getContext() instanceof FragmentActivity) {
                        FragmentManager fragmentManager = ((FragmentActivity) itemView.getContext()).getSupportFragmentManager();
                        WayBillOpenUtils.showOpenWayBillDialog(itemView.getContext(), fragmentManager, null, 2, null);
                    }
                }
            } else if (!TextUtils.isEmpty(item.jumpUrl)) {
                // Every other code opens jumpUrl, or does nothing when it is empty.
                UrlRouter.getInstance().open(itemView.getContext(), item.jumpUrl);
            }
        }

        /**
         * An empty url only logs; otherwise status 4 shows a toast instead of opening the link,
         * and any other status opens it.
         */
        private void handleSmsClick(int status, String url, FragmentActivity activity) {
            if (!TextUtils.isEmpty(url)) {
                if (status == 4) {
                    ToastUtil.showActivityToast(activity, "暂无权限");
                } else
                    UrlRouter.getInstance().open(activity, url);
            } else PLog.e("CommonFuncAdapter", "smsClick error params");
        }
    }
}
