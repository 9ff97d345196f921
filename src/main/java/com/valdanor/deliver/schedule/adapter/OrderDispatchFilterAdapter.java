/*
 * Drives two lists from the OrderDispatchViewModel scoped to the hosting activity, so they share
 * state with anything else using that ViewModel. Neither adapter keeps its own list; counts and
 * rows are read from the ViewModel on every call. Sort rows show a label and a check icon taken
 * from each item's flag; a click records the row's position in the ViewModel and then calls the
 * listener. Search-type rows show a name; a click sets the search field type in the ViewModel and
 * then calls the listener.
 */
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
import com.valdanor.deliver.schedule.filter.SearchTypeItem;
import com.valdanor.deliver.schedule.model.OrderDispatchViewModel;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.uikit.utils.DescriptorFlag;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

public class OrderDispatchFilterAdapter extends RecyclerView.Adapter<OrderDispatchFilterAdapter.FilterViewHolder> {
    private OrderDispatchViewModel viewModel;
    private LayoutInflater inflater;
    private EmpFilterAdapter.OnItemClickListener listener;
    /**
     * Stored and passed to bindItem with each bind.
     */
    private int filterScene;

    public OrderDispatchFilterAdapter(Context context, int scene) {
        // The cast means the context must be a FragmentActivity, otherwise construction throws
        // ClassCastException.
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
        // The listener is read at bind time, so a setListener call affects only rows bound after
        // it.
        holder.bindItem(position, filterScene, listener);
    }

    @Override
    public int getItemCount() {
        // Reads the sort items from the ViewModel on each call, so the count follows whatever the
        // ViewModel holds now.
        return SafeCollections.size(viewModel.getSortItems());
    }

    public void setListener(EmpFilterAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View checkedIcon;
        /**
         * The same activity-scoped instance the adapter uses, handed in through create.
         */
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
            // Each sort item carries a flag that marks it as chosen, plus a descriptor that
            // supplies the label.
            DescriptorFlag filterDescriptorFlag = viewModel.getSortItem(position);
            boolean flag = filterDescriptorFlag.flag;
            String desc = filterDescriptorFlag.descriptor.getLabel();
            SafeCollections.setText(titleView, desc);
            // INVISIBLE rather than GONE keeps the icon's space, so labels stay aligned whether or
            // not the row is checked.
            SafeCollections.setVisibility(checkedIcon, (!flag) ? View.INVISIBLE : View.VISIBLE);
            titleView.setSelected(flag);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Debounce.isRapidClick()) {
                        return;
                    }

                    // Uses the position captured at bind time. Nothing here calls notify, so the
                    // check icons change only when the rows are rebound by other code.
                    viewModel.setSelectedSortPosition(position);
                    if (listener != null) {
                        listener.OnItemClick();
                    }
                }
            });
        }
    }

    /**
     * The search-type list of ScheduleSearchActivity. Rows come from the activity-scoped OrderDispatchViewModel rather than from a list held here.
     */
    public static class SearchTypeAdapter extends RecyclerView.Adapter<SearchTypeAdapter.SearchTypeHolder> {
        private LayoutInflater inflater;
        /**
         * Set only when the context is a FragmentActivity. Otherwise it stays null.
         */
        OrderDispatchViewModel viewModel;
        private EmpFilterAdapter.OnItemClickListener listener;

        public SearchTypeAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                this.viewModel = ViewModelProviders.of(activity).get(OrderDispatchViewModel.class);
            }
        }


        @Override
        public SearchTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SearchTypeHolder(inflater.inflate(R.layout.view_holder_search_type_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SearchTypeHolder holder, int position) {
            // Each row's item comes straight from the ViewModel's search field type list at this
            // position.
            holder.bind(SafeCollections.get(viewModel.getSearchFieldTypes(), position), listener);
        }

        @Override
        public int getItemCount() {
            return SafeCollections.size(viewModel.getSearchFieldTypes());
        }

        public void setListener(EmpFilterAdapter.OnItemClickListener listener) {
            this.listener = listener;
        }

        static class SearchTypeHolder extends RecyclerView.ViewHolder {

            private TextView textView;
            private OrderDispatchViewModel viewModel;


            /**
             * Gets its own ViewModel reference from the item view's context instead of receiving
             * one from the adapter. This is the same activity-scoped instance when that context is
             * the activity.
             */
            public SearchTypeHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.tv_company_name);
                Context context = itemView.getContext();
                if (context instanceof FragmentActivity) {
                    FragmentActivity activity = (FragmentActivity) context;
                    this.viewModel = ViewModelProviders.of(activity).get(OrderDispatchViewModel.class);
                }
            }

            public void bind(SearchTypeItem searchTypeItem, EmpFilterAdapter.OnItemClickListener listener) {
                SafeCollections.setText(textView, searchTypeItem.name);
                itemView.setOnClickListener(v -> handleClick(searchTypeItem, listener, v));
            }

            /**
             * Unlike the sort rows, there is no Debounce check here. The ViewModel is updated
             * before the listener runs, so the listener sees the new search type.
             */
            private void handleClick(SearchTypeItem item, EmpFilterAdapter.OnItemClickListener listener, View view) {
                viewModel.setSearchFieldType(item);
                Safe.CollectionOptional.of(listener).ifPresent(EmpFilterAdapter.OnItemClickListener::OnItemClick);
            }
        }


    }
}
