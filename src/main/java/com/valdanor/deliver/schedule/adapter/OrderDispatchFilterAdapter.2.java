package com.valdanor.deliver.schedule.adapter;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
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
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * Rows come from the activity-scoped OrderDispatchViewModel rather than from a list held here.
 */
public class OrderDispatchFilterAdapter extends RecyclerView.Adapter<OrderDispatchFilterAdapter.SearchTypeHolder> {
    private LayoutInflater inflater;
    OrderDispatchViewModel viewModel;
    private EmpFilterAdapter.OnItemClickListener listener;

    /**
     * This needs a FragmentActivity context. Otherwise viewModel stays null, and binding and
     * counting both dereference it.
     */
    public OrderDispatchFilterAdapter(Context context) {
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
        holder.bind(SafeCollections.get(viewModel.getSearchFieldTypes(), position), listener);
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(viewModel.getSearchFieldTypes());
    }

    /**
     * bind passes the listener that is current at bind time, so rows bound before this call keep
     * the old listener until they are rebound.
     */
    public void setListener(EmpFilterAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    static class SearchTypeHolder extends RecyclerView.ViewHolder {

        private TextView textView;
        private OrderDispatchViewModel viewModel;


        /**
         * ViewModelProviders returns one instance per activity, so this holder shares its state
         * with the adapter's view model.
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

        private void handleClick(SearchTypeItem item, EmpFilterAdapter.OnItemClickListener listener, View view) {
            // The choice is stored in the view model before the listener is told, so the listener
            // can read the new type. The listener itself gets no argument.
            viewModel.setSearchFieldType(item);
            Safe.CollectionOptional.of(listener).ifPresent(EmpFilterAdapter.OnItemClickListener::OnItemClick);
        }
    }


}
