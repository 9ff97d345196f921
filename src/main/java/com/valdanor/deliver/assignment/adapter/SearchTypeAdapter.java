/*
 * Lists the search types held by the activity-scoped AssignmentViewModel and lets the user pick
 * one. The adapter and each view holder fetch that ViewModel from the hosting FragmentActivity.
 * The list shown and the choice written back therefore go through the same instance. A click
 * stores the type in the ViewModel first and then calls the optional listener.
 */
package com.valdanor.deliver.assignment.adapter;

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
import com.valdanor.deliver.assignment.listener.SimpleItemClickListener;
import com.valdanor.deliver.assignment.constant.SearchType;
import com.valdanor.deliver.assignment.viewmodel.AssignmentViewModel;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class SearchTypeAdapter extends RecyclerView.Adapter<SearchTypeAdapter.SearchTypeViewHolder> {

    private AssignmentViewModel viewModel;

    private LayoutInflater inflater;

    private SimpleItemClickListener listener;

    /**
     * ViewModelProviders returns the instance scoped to this activity, so other users of that
     * activity's ViewModel see the same search types and selection.
     */
    public SearchTypeAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        if (context instanceof FragmentActivity) {
            viewModel = ViewModelProviders.of((FragmentActivity) context).get(AssignmentViewModel.class);
        }
    }

    @NonNull
    @Override
    public SearchTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SearchTypeViewHolder(inflater.inflate(R.layout.view_holder_search_type_item, parent, false));

    }

    @Override
    public void onBindViewHolder(@NonNull SearchTypeViewHolder holder, int position) {
        // Reads the ViewModel's list on every bind, so changes there appear after the adapter is
        // refreshed.
        holder.bind(SafeCollections.get(viewModel.getSearchTypes(), position), listener);
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(viewModel.getSearchTypes());
    }

    /**
     * Being static, the holder cannot reach the adapter's fields, so it looks up the ViewModel
     * itself from the item view's context.
     */
    static class SearchTypeViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        private AssignmentViewModel viewModel;

        public SearchTypeViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_search_type_name);
            Context context = itemView.getContext();
            if (context instanceof FragmentActivity) {
                viewModel = ViewModelProviders.of((FragmentActivity) context).get(AssignmentViewModel.class);
            }
        }

        public void bind(SearchType type, SimpleItemClickListener listener) {
            SafeCollections.setText(nameView, type.name);
            // The listener is captured when the row is bound, so calling setListener afterwards
            // only affects rows bound later.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The type is written first, so a listener reacting to the click already finds
                    // the new type in the ViewModel.
                    viewModel.setSearchType(type);
                    Safe.CollectionOptional.of(listener).ifPresent(SimpleItemClickListener::OnItemClick);
                }
            });
        }
    }

    /**
     * Should be called before rows are bound, because each bind captures the value current at that
     * time.
     */
    public void setListener(SimpleItemClickListener listener) {
        this.listener = listener;
    }
}
