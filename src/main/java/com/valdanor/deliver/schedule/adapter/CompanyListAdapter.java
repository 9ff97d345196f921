/*
 * Shows single-choice lists in a RecyclerView: companies matched by org_id here, and reason items
 * matched by code in the nested ReasonAdapter. Each adapter keeps the chosen key. Every bind works
 * out the item's selected flag from that key. When the A/B switch is on, binding the selected row
 * also reports that row to the listener. A debounced row click stores the new key, redraws every
 * row with notifyDataSetChanged and then calls the listener, so with the switch on the listener
 * can be called again as the selected row is rebound.
 */
package com.valdanor.deliver.schedule.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.model.ScheduleReasonResponse;
import com.valdanor.deliver.schedule.model.SubOrgResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择公司的适配器
 */

public class CompanyListAdapter extends RecyclerView.Adapter<CompanyListAdapter.CompanyItemViewHolder>  {

    /**
     * Starts as an empty list so the row count works before setOrgs is called.
     */
    private List<SubOrgResponse.SubOrg> orgs = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Raw type. The constructor only accepts a listener of SubOrg, so every callback passes a
     * SubOrg.
     */
    private ItemClickListener clickListener;
    /**
     * -1 means nothing is preselected. Each bind compares this against org_id, and the view holder
     * overwrites it directly on click.
     */
    private long selectedOrgId = -1;

    public CompanyListAdapter(long selectedOrgId, Context context, ItemClickListener<SubOrgResponse.SubOrg> listener) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = listener;
        this.selectedOrgId = selectedOrgId;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes appear at the
     * next rebind. All rows are redrawn.
     */
    public void setOrgs(List<SubOrgResponse.SubOrg> orgs) {
        this.orgs = orgs;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CompanyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return CompanyItemViewHolder.create(inflater, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull CompanyItemViewHolder holder, int position) {
        SubOrgResponse.SubOrg  subOrg = SafeCollections.get(orgs,position);

        // Writes the result into the model object that the holder reads. With selectedOrgId 42,
        // every org whose org_id is 42 gets isSelected true and every other org gets false, which
        // clears flags left from earlier binds.
        subOrg.isSelected = selectedOrgId == subOrg.org_id;
        // When this A/B switch is on, each bind of the selected row reports it to the listener
        // again. This covers both the preselected org when it first appears and any later rebind
        // after a click.
        if (AbTestManager.getBoolean("ab_fix_select_org_14500", true)) {
            if (subOrg.isSelected && clickListener != null) {
                clickListener.OnItemClick(subOrg);
            }
        }
        // Passes the adapter so the holder's click handler can change selectedOrgId and trigger a
        // full redraw.
        holder.bind(subOrg,clickListener,this);

    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(orgs);
    }


    static class CompanyItemViewHolder extends RecyclerView.ViewHolder {

        private View selectedIcon;
        private TextView nameView;

        private CompanyItemViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_title);
            selectedIcon = itemView.findViewById(R.id.single_select_img);
        }

        public static CompanyItemViewHolder create(LayoutInflater inflater, @NonNull ViewGroup parent) {
            return new CompanyItemViewHolder(inflater.inflate(R.layout.view_holder_selected_item, parent, false));
        }

        /**
         * The click handler is set again on every bind because recycled holders show a different
         * org each time.
         */
        public void bind(SubOrgResponse.SubOrg subOrg, ItemClickListener listener, CompanyListAdapter adapter) {

            if (subOrg.isSelected) {
                selectedIcon.setSelected(true);
            } else {
                selectedIcon.setSelected(false);
            }
            SafeCollections.setText(nameView, subOrg.org_name);
            nameView.setSelected(true); //跑马灯

            itemView.setOnClickListener(view -> onItemClicked(adapter,subOrg,listener,view));
        }

        /**
         * Order matters here. The icon lights up at once, the key is stored, the full redraw
         * clears the previous row's icon through its fresh isSelected, and only then is the
         * listener told.
         */
        private void onItemClicked(CompanyListAdapter adapter, SubOrgResponse.SubOrg subOrg, ItemClickListener listener, View view) {

            // Taps that Debounce reports as rapid are dropped, so a double tap does not select
            // twice.
            if (Debounce.isRapidClick()) {
                return;
            }
            selectedIcon.setSelected(true);
            adapter.selectedOrgId = subOrg.org_id;
            adapter.notifyDataSetChanged();
            listener.OnItemClick(subOrg);

        }
    }

    /**
     * Generic so that the company list (SubOrg) and the reason list (ReasonItem) can share one
     * callback type.
     */
    public interface ItemClickListener<T> {
        void OnItemClick(T org);
    }

    /**
     * The reason list of SelectItemDialog, with the same single-choice behaviour keyed by ReasonItem.code.
     */
    public static class ReasonAdapter extends RecyclerView.Adapter<ReasonAdapter.CompanyHolder> {
        private LayoutInflater inflater;

        /**
         * Held as given and read at every bind. A null list gives zero rows.
         */
        private List<ScheduleReasonResponse.ReasonItem> orgs;
        /**
         * The reason code of the current choice. -1 means none until a constructor argument or a
         * click sets it.
         */
        private int selectedOrgId = -1;

        private ItemClickListener<ScheduleReasonResponse.ReasonItem> clickListener;


        public ReasonAdapter(int selectedId,
            Context context,
            List<ScheduleReasonResponse.ReasonItem> orgs,
            ItemClickListener<ScheduleReasonResponse.ReasonItem> listener) {
            this.inflater = LayoutInflater.from(context);
            this.clickListener = listener;
            this.orgs = orgs;
            this.selectedOrgId = selectedId;
        }

        @Override
        public CompanyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return CompanyHolder.create(inflater, parent);
        }

        @Override
        public void onBindViewHolder(CompanyHolder holder, int position) {
            ScheduleReasonResponse.ReasonItem org = SafeCollections.get(orgs, position);
            // Selection is matched by comparing the item's code with selectedOrgId.
            org.selected = selectedOrgId == org.code;
            // fix 当前选中逻辑
            if (AbTestManager.getBoolean("ab_fix_select_org_14500", true)) {
                if (org.selected && clickListener != null) {
                    clickListener.OnItemClick(org);
                }
            }
            holder.bind(org, clickListener, this);
        }

        @Override
        public int getItemCount() {
            return orgs != null ? SafeCollections.size(orgs) : 0;
        }

        static class CompanyHolder extends RecyclerView.ViewHolder {
            private TextView nameText;
            private View checkView;

            private CompanyHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_company_name);
                checkView = itemView.findViewById(R.id.view_check);
            }

            public static CompanyHolder create(LayoutInflater inflater, ViewGroup container) {
                return new CompanyHolder(
                    inflater.inflate(R.layout.view_holder_selected_item, container, false)
                );
            }

            public void bind(ScheduleReasonResponse.ReasonItem org, ItemClickListener<ScheduleReasonResponse.ReasonItem> listener, ReasonAdapter adapter) {
                if (org.selected) {
                    checkView.setSelected(true);
                } else {
                    checkView.setSelected(false);
                }
                SafeCollections.setText(nameText, org.desc);
                nameText.setSelected(true);
                itemView.setOnClickListener(v -> handleClick(adapter, org, listener, v));
            }

            /**
             * Follows the same sequence as the company click: icon, key, full redraw, then
             * listener.
             */
            private void handleClick(ReasonAdapter adapter, ScheduleReasonResponse.ReasonItem tag, ItemClickListener<ScheduleReasonResponse.ReasonItem> listener, View v) {
                if (Debounce.isRapidClick()) {
                    return;
                }
                checkView.setSelected(true);
                adapter.selectedOrgId = tag.code;
                adapter.notifyDataSetChanged();
                listener.OnItemClick(tag);
            }
        }
    }
}
