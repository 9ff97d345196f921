/*
 * Shows a list of daily statistic rows in a RecyclerView, one inflated item layout per
 * HomeResponse.DailyStatsItem. Callers pass a new list to setItems, which swaps the reference and
 * asks the view to redraw. RecyclerView then calls onCreateViewHolder and onBindViewHolder, which
 * forward to createItemHolder and bindViewHolder, and the holder's bind fills four text views.
 * Most methods first offer the call to PatchProxy with their own number. When PatchProxy reports
 * the call handled, the method returns at once, or returns the result PatchProxy supplies, and
 * skips its own body.
 */
package com.valdanor.deliver.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.bean.HomeResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class DailyStatsAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * getItemCount and bindViewHolder read this list. It starts empty and setItems replaces it by
     * reference, so the caller's own list is the one rendered.
     */
    List<HomeResponse.DailyStatsItem> items;
    /**
     * Static hook handed to PatchProxy on each guarded call; every guarded method passes its own
     * distinct number alongside it.
     */
    public static PatchInvoker changeQuickRedirect;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // createItemHolder ignores viewType and always builds a DailyStatsViewHolder, so this cast
        // holds for every holder the adapter creates itself.
        bindViewHolder((DailyStatsViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public DailyStatsAdapter(Context context) {
        if (PatchProxy.invokeWithArgs(new Object[]{context}, this, changeQuickRedirect, false, 1016).handled) {
            return;
        }
        this.items = new ArrayList();
        this.context = context;
    }

    public void setItems(List<HomeResponse.DailyStatsItem> items) {
        if (PatchProxy.invokeWithArgs(new Object[]{items}, this, changeQuickRedirect, false, 1023).handled) {
            return;
        }
        this.items = items;
        // No diff is computed, so every visible row is rebound after each setItems call.
        notifyDataSetChanged();
    }

    public DailyStatsViewHolder createItemHolder(ViewGroup parent, int viewType) {
        PatchResult result = PatchProxy.invokeWithArgs(new Object[]{parent, Integer.valueOf(viewType)}, this, changeQuickRedirect,
                false, 1025);
        if (result.handled)
            return (DailyStatsViewHolder) result.result;
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_home_daily_stats_item, parent, false);
        return new DailyStatsViewHolder(v);
    }

    public void bindViewHolder(DailyStatsViewHolder holder, int position) {
        if (PatchProxy.invokeWithArgs(new Object[]{holder, Integer.valueOf(position)}, this, changeQuickRedirect, false, 1030).handled) {
            return;
        }
        // Skips positions past the current list, so with 5 items position 5 is not bound and the
        // holder keeps what it last showed.
        if (SafeCollections.size(items) > position)
            holder.bind(SafeCollections.get(items, position));
    }

    @Override
    public int getItemCount() {
        PatchResult result = PatchProxy.invoke(this, changeQuickRedirect, false, 1031);
        if (result.handled)
            return ((Integer) result.result).intValue();
        return SafeCollections.size(items);
    }

    static class DailyStatsViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView subtitleText;
        private TextView noteText;
        private TextView valueText;
        public static PatchInvoker changeQuickRedirect;

        public DailyStatsViewHolder(View itemView) {
            super(itemView);
            if (PatchProxy.invokeWithArgs(new Object[]{itemView}, this, changeQuickRedirect, false, 1035).handled) {
                return;
            }
            // Views are looked up by raw numeric ids, which must stay in step with the inflated
            // item layout.
            titleText = itemView.findViewById(2131230921);
            subtitleText = itemView.findViewById(2131230920);
            valueText = itemView.findViewById(2131230922);
            noteText = itemView.findViewById(2131230923);
        }

        public void bind(HomeResponse.DailyStatsItem item) {
            if (PatchProxy.invokeWithArgs(new Object[]{item}, this, changeQuickRedirect, false, 1038).handled) {
                return;
            }
            SafeCollections.setText(titleText, item.name);
            // An empty value shows "-" rather than leaving the line blank.
            if (TextUtils.isEmpty(item.value)) {
                SafeCollections.setText(subtitleText, "-");
            } else {
                SafeCollections.setText(subtitleText, item.value);
            }
            // Both branches set visibility, so a recycled holder never keeps the previous item's
            // note; GONE lets the row close up when there is no unit.
            if (!TextUtils.isEmpty(item.unit)) {
                SafeCollections.setText(noteText, item.unit);
                noteText.setVisibility(View.VISIBLE);
            } else {
                noteText.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(item.standardInfoText)) {
                SafeCollections.setText(valueText, item.standardInfoText);
                // The text colour comes from item.standardInfoColor through
                // SafeFormatUtils.safeParseColor and is applied only when the line is shown.
                valueText.setTextColor(SafeFormatUtils.safeParseColor(item.standardInfoColor));
                valueText.setVisibility(View.VISIBLE);
            } else {
                valueText.setVisibility(View.GONE);
            }
        }
    }
}
