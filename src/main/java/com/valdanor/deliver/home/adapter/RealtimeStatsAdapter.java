/*
 * Shows realtime statistic rows in a RecyclerView, each with a name, a value that falls back to
 * "-", and an icon shown only for items that support a jump. setItems swaps the list and redraws.
 * RecyclerView's create and bind calls forward to createItemHolder and bindViewHolder. The
 * holder's bind sets a click that routes item.jumpUrl through UrlRouter. Most methods first hand
 * the call to PatchProxy and return early, or return its supplied result, when it reports the call
 * handled.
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
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.bean.HomeResponse;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class RealtimeStatsAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Read by getItemCount and bindViewHolder. It starts empty and setItems replaces it by
     * reference rather than copying it.
     */
    List<HomeResponse.RealtimeStatsItem> items;
    public static PatchInvoker changeQuickRedirect;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // createItemHolder always returns a RealtimeStatsViewHolder whatever the viewType, so the
        // cast holds for holders built here.
        bindViewHolder((RealtimeStatsViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public RealtimeStatsAdapter(Context context) {
        if (PatchProxy.invokeWithArgs(new Object[]{context}, this, changeQuickRedirect, false, 1033).handled) {
            return;
        }
        this.items = new ArrayList();
        this.context = context;
    }

    public void setItems(List<HomeResponse.RealtimeStatsItem> items) {
        if (PatchProxy.invokeWithArgs(new Object[]{items}, this, changeQuickRedirect, false, 1041).handled) {
            return;
        }
        this.items = items;
        // All visible rows are rebound, since no diff is worked out.
        notifyDataSetChanged();
    }

    public RealtimeStatsViewHolder createItemHolder(ViewGroup parent, int viewType) {
        PatchResult result = PatchProxy.invokeWithArgs(new Object[]{parent, Integer.valueOf(viewType)}, this, changeQuickRedirect,
                false, 1064);
        if (result.handled)
            return (RealtimeStatsViewHolder) result.result;
        // attachToRoot is false so RecyclerView can attach the row itself while the parent's
        // layout params still apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_home_realtime_stats_item, parent, false);
        return new RealtimeStatsViewHolder(v);
    }

    public void bindViewHolder(RealtimeStatsViewHolder holder, int position) {
        if (PatchProxy.invokeWithArgs(new Object[]{holder, Integer.valueOf(position)}, this, changeQuickRedirect, false, 1070).handled) {
            return;
        }
        // A position at or past the list size, e.g. 3 with 3 items, is left unbound.
        if (SafeCollections.size(items) > position) {
            holder.bind(SafeCollections.get(items, position));
        }
    }

    @Override
    public int getItemCount() {
        PatchResult result = PatchProxy.invoke(this, changeQuickRedirect, false, 1072);
        if (result.handled)
            return ((Integer) result.result).intValue();
        return SafeCollections.size(items);
    }

    static class RealtimeStatsViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView subtitleText;
        private ImageView iconView;
        public static PatchInvoker changeQuickRedirect;

        public RealtimeStatsViewHolder(View itemView) {
            super(itemView);
            if (PatchProxy.invokeWithArgs(new Object[]{itemView}, this, changeQuickRedirect, false, 1049).handled) {
                return;
            }
            // Raw numeric view ids; they must match the inflated layout.
            titleText = itemView.findViewById(2131231387);
            subtitleText = itemView.findViewById(2131231386);
            iconView = itemView.findViewById(2131231385);
        }

        public void bind(HomeResponse.RealtimeStatsItem item) {
            if (PatchProxy.invokeWithArgs(new Object[]{item}, this, changeQuickRedirect, false, 1055).handled) {
                return;
            }
            SafeCollections.setText(titleText, item.name);
            // Empty values render as "-".
            if (TextUtils.isEmpty(item.value)) {
                SafeCollections.setText(subtitleText, "-");
            } else {
                SafeCollections.setText(subtitleText, item.value);
            }
            // Each branch sets both icon visibility and the click listener, so a recycled holder
            // always matches its current item.
            if (item.isSupportJump) {
            	SafeCollections.setVisibility(iconView, View.VISIBLE);
                // setOnClickListener makes itemView clickable again, undoing setClickable(false)
                // left by an earlier non-jump item; the lambda captures this bind's item.
                itemView.setOnClickListener((v) -> onItemClick(item, v));
            } else {
            	SafeCollections.setVisibility(iconView, View.GONE);
                // A reused holder must not keep the click target of an earlier item.
                itemView.setOnClickListener(null);
                itemView.setClickable(false);
            }
        }

        private void onItemClick(HomeResponse.RealtimeStatsItem item, View v) {
            if (PatchProxy.invokeWithArgs(new Object[]{item, v}, this, changeQuickRedirect, false, 1061).handled) {
                return;
            }
            // jumpUrl reaches openLink only through Safe.ifPresent, so the handling of an absent
            // URL is decided there rather than here.
            Safe.ifPresent(item.jumpUrl, this::openLink);
        }

        private void openLink(String link) {
            if (PatchProxy.invokeWithArgs(new Object[]{link}, this, changeQuickRedirect, false, 1065).handled) {
                return;
            }
            // Uses the context the row was inflated with, taken from the RecyclerView parent in
            // createItemHolder.
            UrlRouter.getInstance().open(itemView.getContext(), link);
        }
    }
}
