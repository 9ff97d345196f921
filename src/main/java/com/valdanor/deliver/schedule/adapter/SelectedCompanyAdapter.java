/*
 * Shows a paged, single-choice company list on top of BaseLoadingListAdapter. updateData replaces
 * the rows and, when more pages remain and no search is active, adds an Integer marker at the end;
 * getItemViewType returns that value for its position, so it acts as the footer. In
 * onBindViewHolder the base class binds first, and then SubOrg rows are marked selected by
 * comparing their org_id with selectedOrg. Search mode shows an organisation type label and hides
 * the divider. A click stores the clicked org, redraws every row and calls the listener.
 */
package com.valdanor.deliver.schedule.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.adapter.CompanyListAdapter.ItemClickListener;
import com.valdanor.deliver.schedule.model.SubOrgResponse;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.app_base_ui.d.FooterViewHolder;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择公司的适配器
 */
public class SelectedCompanyAdapter extends BaseLoadingListAdapter {


    /**
     * Holds SubOrg rows followed by at most one Integer footer marker, which is why the element
     * type is Object.
     */
    private List<Object> items = new ArrayList<>();
    private LayoutInflater inflater;
    private ItemClickListener clickListener;
    /**
     * Set by updateData and read by both view creation and binding.
     */
    private boolean isSearching;
    /**
     * Package-private so the view holder can set it on click. When null, no row is marked
     * selected.
     */
    SubOrgResponse.SubOrg selectedOrg;

    public SelectedCompanyAdapter(Context context, ItemClickListener<SubOrgResponse.SubOrg> listener) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return CompanyViewHolder.create(inflater, parent, isSearching);
    }

    /**
     * Left empty because row binding is done in the onBindViewHolder override below.
     */
    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Object item = SafeCollections.get(items, position);
        if (item instanceof SubOrgResponse.SubOrg) {
            SubOrgResponse.SubOrg subOrg = (SubOrgResponse.SubOrg) item;
            // Compares org_id instead of the object itself, so a selectedOrg from an earlier load
            // still matches the new object that has the same id.
            subOrg.isSelected = selectedOrg != null && selectedOrg.org_id == subOrg.org_id;

            if (holder instanceof CompanyViewHolder) {
                ((CompanyViewHolder) holder).bind(subOrg, clickListener,this,isSearching);
            }
        }
    }

    public void updateData(List<SubOrgResponse.SubOrg> info, SubOrgResponse.SubOrg selectedOrg, boolean isSearch, boolean hasMore, String scene) {
        PLog.i("ScheduleCompanySelecteAdapter", "info.size: " + SafeCollections.size(info) + ", isSearch: " + isSearch + ", hasMore: " + hasMore + ", scene: " + scene);
        // Each call replaces every row, and any old footer marker goes with them. Rows survive
        // only if they are included in info.
        items.clear();
        items.addAll(info);
        isSearching = isSearch;
        this.selectedOrg = selectedOrg;

        // For example, hasMore true with isSearch false gives a footer, while hasMore true with
        // isSearch true gives none and disables loading.
        boolean enable = hasMore && !isSearch;
        setEnabled(enable);
        // footer item; its value is also returned as the footer view type
        if (enable)
            items.add(9998);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count includes the footer marker when one is present.
        return SafeCollections.size(items);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the footer marker is an Integer. Every SubOrg row falls through to the base class's
        // view type.
        if (SafeCollections.get(items, position) instanceof Integer) {
            return NullUnboxGuard.unboxInteger((Integer) SafeCollections.get(items, position));
        }
        return super.getItemViewType(position);
    }

    ///////////////////////////////////////////footer///////////////////////////////////////////
    @Override
    public void bindFooter(RecyclerView.ViewHolder holder) {
        super.bindFooter(holder);
        if (holder instanceof FooterViewHolder) {
            // Keeps the holder in the inherited footerHolder field so the base class can reach the
            // footer later.
            footerHolder = (FooterViewHolder) holder;
        }
    }


    /**
     * 选择公司的 ItemViewHolder
     */
    static class CompanyViewHolder extends RecyclerView.ViewHolder {
        private View selectedIcon;
        private TextView orgTypeView, orgNameView, orgCodeView;
        private View dividerView;

        private CompanyViewHolder(@NonNull View itemView) {
            super(itemView);
            selectedIcon = itemView.findViewById(R.id.single_select_img);
            orgTypeView = itemView.findViewById(R.id.tv_single_item_org_type);
            orgNameView = itemView.findViewById(R.id.tv_title);
            orgCodeView = itemView.findViewById(R.id.tv_org_code);
            dividerView = itemView.findViewById(R.id.v_divider);
        }

        public static CompanyViewHolder create(LayoutInflater inflater, @NonNull ViewGroup parent, boolean isSearchScene) {
            return new CompanyViewHolder(inflater.inflate(R.layout.view_holder_selected_company_left_item, parent, false));
        }

        public void bind(SubOrgResponse.SubOrg subOrg, ItemClickListener listener, SelectedCompanyAdapter adapter, boolean isSearchScene) {

            if (subOrg.isSelected) {
                selectedIcon.setSelected(true);
            } else {
                selectedIcon.setSelected(false);
            }

            // Search results show a type label with no divider, and the normal list shows the
            // reverse. Both branches set both views, so recycled holders never keep the wrong
            // state.
            if (isSearchScene) {

                SafeCollections.setVisibility(dividerView, View.GONE);
                orgTypeView.setVisibility(View.VISIBLE);

                // Each of the four org_type codes has its own label. Any other code hides the
                // label, so a recycled holder never shows an earlier org's type.
                if (subOrg.org_type == 401) {
                    SafeCollections.setText(orgTypeView, "承包区");
                } else if (subOrg.org_type == 301)
                    SafeCollections.setText(orgTypeView, "网点");
                else if (subOrg.org_type == 201)
                    SafeCollections.setText(orgTypeView, "分公司");
                else if (subOrg.org_type == 101)
                    SafeCollections.setText(orgTypeView, "快递公司");
                else
                    orgTypeView.setVisibility(View.GONE);
            } else {
                orgTypeView.setVisibility(View.GONE);
                SafeCollections.setVisibility(dividerView, View.VISIBLE);
            }
            SafeCollections.setText(orgCodeView, subOrg.org_code);
            SafeCollections.setText(orgNameView, subOrg.org_name);
            // Selecting the name view starts its marquee so that long names scroll.
            orgNameView.setSelected(true);

            itemView.setOnClickListener(view -> onItemClicked(adapter, subOrg, listener, view));

        }

        /**
         * Stores the clicked object itself as selectedOrg, then redraws so the previous row loses
         * its icon, then calls the listener.
         */
        private void onItemClicked(SelectedCompanyAdapter adapter, SubOrgResponse.SubOrg subOrg, ItemClickListener listener, View view) {

            // Taps that Debounce reports as rapid are ignored.
            if (Debounce.isRapidClick()) {
                return;
            }
            selectedIcon.setSelected(true);
            adapter.selectedOrg = subOrg;
            adapter.notifyDataSetChanged();
            listener.OnItemClick(subOrg);

        }
    }

}
