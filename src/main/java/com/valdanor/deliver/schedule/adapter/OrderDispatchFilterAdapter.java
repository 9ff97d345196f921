package com.valdanor.deliver.schedule.adapter;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.filter.EmpFilterAdapter;
import com.valdanor.deliver.schedule.model.OrderDispatchViewModel;
import com.valdanor.foundation.uikit.utils.DescriptorFlag;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

/**
 * Lists the sort options held in the activity's OrderDispatchViewModel; the view model owns both
 * the items and the selection, and this adapter only renders them.
 */
public class OrderDispatchFilterAdapter extends RecyclerView.Adapter<OrderDispatchFilterAdapter.FilterViewHolder> {
    private OrderDispatchViewModel viewModel;
    private LayoutInflater inflater;
    private EmpFilterAdapter.OnItemClickListener listener;
    private int filterScene;

    public OrderDispatchFilterAdapter(Context context, int scene) {
        // The context must be a FragmentActivity or this cast throws; the view model is shared
        // with everything else bound to that activity.
        viewModel = ViewModelProviders.of((FragmentActivity) context).get(OrderDispatchViewModel.class);
        filterScene = scene;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return FilterViewHolder.create(inflater, parent, viewModel);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        holder.bindItem(position, filterScene, listener);
    }

    @Override
    public int getItemCount() {
        // The count is read from the view model on every call, so after the view model's items
        // change the adapter must still be notified.
        return SafeCollections.size(viewModel.getSortItems());
    }

    public void setListener(EmpFilterAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View checkedIcon;
        private OrderDispatchViewModel viewModel;

        private FilterViewHolder(@NonNull View itemView, OrderDispatchViewModel viewModel) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            checkedIcon = itemView.findViewById(R.id.single_select_img);
            this.viewModel = viewModel;
        }

        public static FilterViewHolder create(LayoutInflater inflater, @NonNull ViewGroup parent, OrderDispatchViewModel viewModel) {
            return new FilterViewHolder(inflater.inflate(R.layout.view_holder_filter_item, parent, false), viewModel);
        }

        private void bindItem(int position, int scene, EmpFilterAdapter.OnItemClickListener listener) {
            // The position is captured here and reused by the click handler below, so a row
            // clicked before the next rebind reports the position it had when bound.
            DescriptorFlag filterDescriptorFlag = viewModel.getSortItem(position);
            boolean flag = filterDescriptorFlag.flag;
            String desc = filterDescriptorFlag.descriptor.getDesc();
            SafeCollections.setText(titleView, desc);
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // a row is checked.
            SafeCollections.setVisibility(checkedIcon, (!flag) ? View.INVISIBLE : View.VISIBLE);
            titleView.setSelected(flag);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Debounce.isRapidClick()) {
                        return;
                    }

                    // Only the view model records the choice; nothing here refreshes the rows, so
                    // the check marks move only when something rebinds the list.
                    viewModel.setSelectedSortPosition(position);
                    if (listener != null) {
                        listener.OnItemClick();
                    }
                }
            });
        }
    }
}
