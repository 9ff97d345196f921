/*
 * Renders a shortcut menu: each HomeResponse.ShortcutMenuItem becomes a row with a name, an icon
 * loaded through GlideUtils and an optional red-dot tag. setData stores the list and a fragment
 * whose page sn is passed into every bind for impression and click events. A tap records a click
 * event and then routes by item code. Code 30 runs AuthUtils.checkRealNameWithContext and then
 * openWithBizType, which asks UserInfoApi before opening; code 40 runs the same check and then
 * opens the link; every other code goes to JumpOutUtils. Most methods first let PatchProxy take
 * the call and return early when it reports it handled.
 */
package com.valdanor.deliver.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.bumptech.glide.request.target.Target;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.bean.HomeResponse;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.application.PageReadyHelper;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.startmonitor.AppStartMonitor;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.user.UserInfoApi;
import com.valdanor.foundation.basekit.utils.AuthUtils;
import com.valdanor.foundation.basekit.utils.JumpOutUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.monitor.MonitorSnapshot;

import java.util.ArrayList;
import java.util.List;

public class ShortcutAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Starts empty; setData replaces it by reference together with fragment.
     */
    List<HomeResponse.ShortcutMenuItem> items;
    /**
     * May be null; bindViewHolder then passes an empty string as the page sn for tracking.
     */
    public BaseFragment fragment;
    public static PatchInvoker changeQuickRedirect;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // createItemHolder always builds a ShortcutViewHolder, so this cast holds for holders
        // created here.
        bindViewHolder((ShortcutViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ShortcutAdapter(Context context) {
        if (PatchProxy.invokeWithArgs(new Object[]{context}, this, changeQuickRedirect, false, 1034).handled) {
            return;
        }
        this.items = new ArrayList();
        this.context = context;
    }

    public void setData(List<HomeResponse.ShortcutMenuItem> items, BaseFragment fragment) {
        if (PatchProxy.invokeWithArgs(new Object[]{items, fragment}, this, changeQuickRedirect, false, 1040).handled) {
            return;
        }
        this.items = items;
        this.fragment = fragment;
        notifyDataSetChanged();
    }

    public ShortcutViewHolder createItemHolder(ViewGroup parent, int viewType) {
        PatchResult result = PatchProxy.invokeWithArgs(new Object[]{parent, Integer.valueOf(viewType)}, this, changeQuickRedirect,
                false, 1042);
        if (result.handled)
            return (ShortcutViewHolder) result.result;
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_home_shortcut_item, parent, false);
        return new ShortcutViewHolder(v);
    }

    public void bindViewHolder(ShortcutViewHolder holder, int position) {
        if (PatchProxy.invokeWithArgs(new Object[]{holder, Integer.valueOf(position)}, this, changeQuickRedirect, false, 1050).handled) {
            return;
        }
        if (SafeCollections.size(items) > position) {
			// getItemCount is passed as count so each holder can tell whether it is the last row;
			// with 4 items only position 3 triggers the readiness report in bind.
			holder.bind(SafeCollections.get(items, position), position, getItemCount(), fragment == null ? "" : fragment.getPageSn());
        }
    }

    @Override
    public int getItemCount() {
        PatchResult result = PatchProxy.invoke(this, changeQuickRedirect, false, 1052);
        if (result.handled)
            return ((Integer) result.result).intValue();
        return SafeCollections.size(items);
    }

	/**
	 * Static so both auth paths of case 30 can reach it with the holder's context. It returns
	 * without opening anything when extraData is null or lacks a delivery_biz_type key. So a
	 * code-30 item without that key never navigates, and otherwise the item opens only from the
	 * UserInfoApi callback.
	 */
	private static void openWithBizType(final HomeResponse.ShortcutMenuItem item, final Context context) {
        if (PatchProxy.invokeWithArgs(new Object[]{item, context}, null, changeQuickRedirect, true, 1053).handled) {
            return;
        }
        if (item.extraData == null)
            return;
        if (item.extraData.containsKey("delivery_biz_type")) {
            UserInfoApi.checkDeliveryCodeShow(SafeCollections.getFromMap(item.extraData, "delivery_biz_type"), new ParsedCallback<BaseHttpEntity>() {
                @Override
                public void onResult(int code, BaseHttpEntity result) {
                    if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(code), result}, this, changeQuickRedirect, false, 1043).handled) {
                        return;
                    }
                    // onResult opens the link and tracks without reading code or result;
                    // personnel_role is "0" for a main account and "1" otherwise.
                    UrlRouter.getInstance().open(context, item.jumpUrl);
                    EventTracker.newBuilder().op("click").append("page_sn", "92946").append("page_el_sn", "5835446").append("personnel_role", AppContext.getInstance().getAccountManager().isMainAccount() ? "0" : "1").track();
                }

                @Override
                public void onRawResult(int code, String rawResult) {
                    if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(code), rawResult}, this, changeQuickRedirect, false, 1048).handled) {
                        return;
                    }
                    // The raw response string itself becomes the toast text.
                    ToastUtil.showTextInContext(context, rawResult);
                }
            });
        }
    }

    static class ShortcutViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ImageView iconView;
        private TextView tagText;
        public static PatchInvoker changeQuickRedirect;

        public ShortcutViewHolder(View itemView) {
            super(itemView);
            if (PatchProxy.invokeWithArgs(new Object[]{itemView}, this, changeQuickRedirect, false, 1044).handled) {
                return;
            }
            // Raw numeric ids that must stay in step with the inflated shortcut layout.
            titleText = itemView.findViewById(2131231486);
            iconView = itemView.findViewById(2131231485);
            tagText = itemView.findViewById(2131231484);
        }

		public void bind(HomeResponse.ShortcutMenuItem item, final int position, final int count, final String pageSn) {
			if (PatchProxy.invokeWithArgs(new Object[]{item, Integer.valueOf(position), Integer.valueOf(count), pageSn}, this, changeQuickRedirect, false,
                    1047).handled) {
                return;
            }
            SafeCollections.setText(titleText, item.name);
            // A new LoadMonitor is attached on each bind, capturing that bind's item, position,
            // count and pageSn.
            GlideUtils.with(itemView.getContext()).load(item.iconUrl)
                .loadMonitorListener(new GlideUtils.LoadMonitor() {
                        @Override
                        public void onLoadSucceeded(MonitorSnapshot snapshot, Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (PatchProxy.invokeWithArgs(new Object[]{snapshot, resource, model, target, Byte.valueOf(isFromMemoryCache ? (byte) 1 : (byte) 0), Byte.valueOf(isFirstResource ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 1069).handled) {
                                return;
                            }
							// Only the last row's successful icon load marks home_page_available
							// in AppStartMonitor and calls PageReadyHelper.reportReady; with count
							// 4 that is position 3. This repeats on any later successful load for
							// that row.
							if (position == count - 1) {
								PLog.i("ShortcutAdapter", "GlideUtils onResourceReady");
                                AppStartMonitor.getInstance().markStart("home_page_available");
                                PageReadyHelper.reportReady();
                            }
							// Each successful icon load logs an impression with the same
							// page_el_sn the click uses; item.code + "" turns the code into a
							// string.
							EventTracker.newBuilder().op("impr").append("page_sn", pageSn).append("page_el_sn", "9177020").append("code", item.code + "").track();
                        }

                        @Override
                        public void onLoadFailed(MonitorSnapshot snapshot, Exception e, Object model, Target target, boolean first) {
                            if (PatchProxy.invokeWithArgs(new Object[]{snapshot, e, model, target, Byte.valueOf(first ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 1067).handled) {
                                return;
                            }
                            // A failed load only logs, so it tracks no impression and, on the last
                            // row, reports no readiness.
                            PLog.e("ShortcutAdapter", "GlideUtils onException");
                        }
                    })
                .into(iconView);
			// The listener is replaced on every bind, so a recycled holder never routes an earlier
			// item.
			itemView.setOnClickListener((v) -> trackClick(pageSn, item, v));
            // Visibility is set in both branches, so a reused holder never keeps an old tag; the
            // red-dot text is shown as the tag's label.
            if (!TextUtils.isEmpty(item.redDot)) {
                tagText.setVisibility(View.VISIBLE);
                SafeCollections.setText(tagText, item.redDot);
            } else {
                tagText.setVisibility(View.GONE);
            }
        }

		private void trackClick(String pageSn, HomeResponse.ShortcutMenuItem item, View v) {
			if (PatchProxy.invokeWithArgs(new Object[]{pageSn, item, v}, this, changeQuickRedirect, false, 1059).handled) {
                return;
            }
			EventTracker.newBuilder().op("click").append("page_sn", pageSn).append("page_el_sn", "9177020").append("code", item.code + "").track();
            // The click event is tracked before routing, so it is recorded even when the route
            // opens nothing.
            onShortcutClick(item);
        }

        private void onShortcutClick(final HomeResponse.ShortcutMenuItem item) {
            if (PatchProxy.invokeWithArgs(new Object[]{item}, this, changeQuickRedirect, false, 1056).handled) {
                return;
            }
            // Codes 30 and 40 go through AuthUtils first; other codes jump by their type.
            switch (item.code) {
                case 30:
                    // When authRequired is true, the check is skipped and the item opens at once.
                    // Otherwise it opens only from onAuthPassed, passing 60 here and 40 under case
                    // 40.
                    if (AuthUtils.authRequired) {
                        ShortcutAdapter.openWithBizType(item, itemView.getContext());
                    } else {
                        AuthUtils.checkRealNameWithContext(60, new AuthUtils.AuthCallback() {
                            @Override
                            public void onAuthPassed() {
                                if (PatchProxy.invoke(this, changeQuickRedirect, false, 1066).handled) {
                                    return;
                                }
                                // Only onAuthPassed is overridden, so after the check this path
                                // opens the item only once it passes.
                                ShortcutAdapter.openWithBizType(item, itemView.getContext());
                            }
                        }, itemView.getContext());
                    }
                    break;
                case 40:
                    if (AuthUtils.authRequired) {
                        // Unlike case 30, code 40 opens jumpUrl directly, with no biz-type
                        // request.
                        UrlRouter.getInstance().open(itemView.getContext(), item.jumpUrl);
                    } else {
                        AuthUtils.checkRealNameWithContext(40, new AuthUtils.AuthCallback() {
                            @Override
                            public void onAuthPassed() {
                                if (PatchProxy.invoke(this, changeQuickRedirect, false, 1060).handled) {
                                    return;
                                }
                                UrlRouter.getInstance().open(itemView.getContext(), item.jumpUrl);
                            }
                        }, itemView.getContext());
                    }
                    break;
                default:
                    // All other codes, unknown ones included, go to JumpOutUtils.jumpByType with
                    // the jump type, both links, the applet config and the source tag "shortcut".
                    JumpOutUtils.jumpByType(item.jumpType, item.jumpUrl, item.bottomJumpLink, item.bottomAppletConfig, itemView.getContext(), "shortcut");
            }
        }
    }
}
