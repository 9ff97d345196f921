package com.valdanor.deliver.schedule.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.model.ScheduleReasonResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.List;

public class CompanyListAdapter extends RecyclerView.Adapter<CompanyListAdapter.CompanyHolder> {
    private LayoutInflater inflater;

    private List<ScheduleReasonResponse.ReasonItem> orgs;
    /**
     * Compared against ReasonItem.code on bind. The constructor always replaces this default with
     * selectedId.
     */
    private int selectedOrgId = -1;

    private ItemClickListener<ScheduleReasonResponse.ReasonItem> clickListener;


    public CompanyListAdapter(int selectedId,
        Context context,
        List<ScheduleReasonResponse.ReasonItem> orgs,
        ItemClickListener<ScheduleReasonResponse.ReasonItem> listener) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = listener;
        // The list is held by reference. A null list is allowed and shows no rows.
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
        // The explicit null check makes a missing list count as zero rows.
        return orgs != null ? SafeCollections.size(orgs) : 0;
    }

    /**
     * SelectedEmpAdapter also uses this interface, with EmpInfo as the item type.
     */
    public interface ItemClickListener<T> {
        void OnItemClick(T org);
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

        public void bind(ScheduleReasonResponse.ReasonItem org, ItemClickListener<ScheduleReasonResponse.ReasonItem> listener, CompanyListAdapter adapter) {
            if (org.selected) {
                checkView.setSelected(true);
            } else {
                checkView.setSelected(false);
            }
            SafeCollections.setText(nameText, org.desc);
            nameText.setSelected(true);
            itemView.setOnClickListener(v -> handleClick(adapter, org, listener, v));
        }

        private void handleClick(CompanyListAdapter adapter, ScheduleReasonResponse.ReasonItem tag, ItemClickListener<ScheduleReasonResponse.ReasonItem> listener, View v) {
            if (Debounce.isRapidClick()) {
                return;
            }
            // The tapped row is checked at once. The full rebind then clears the previously
            // selected row using the new selectedOrgId.
            checkView.setSelected(true);
            adapter.selectedOrgId = tag.code;
            adapter.notifyDataSetChanged();
            listener.OnItemClick(tag);
        }
    }
}
