/*
 * Shows filter query fields in a RecyclerView, one row per field with its desc text and a check
 * mark. The mark is visible only on the row whose index equals the selected position given to the
 * constructor. Every bind passes the adapter's list, view type, listener and selected position to
 * the view holder. The holder sets a click handler that drops rapid repeats and reports the row
 * index to the listener. The click only reports the index; the drawn check mark keeps following
 * the constructor's selectedPosition.
 */
package com.valdanor.deliver.assignment.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.FilterEntity;
import com.valdanor.deliver.assignment.listener.IndexedItemClickListener;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter2 extends RecyclerView.Adapter<FilterAdapter2.FilterViewHolder> {
    private LayoutInflater inflater;
    private IndexedItemClickListener itemClickListener;
    /**
     * Index of the row drawn as checked: with 2, the third row shows the mark and the others get
     * INVISIBLE, which keeps each row's space in the layout.
     */
    private int selectedPosition;
    private List<FilterEntity.QueryField> queryFields = new ArrayList<>();
    /**
     * Fixed at construction and handed to every bind, separate from the viewType argument
     * RecyclerView passes to onCreateViewHolder.
     */
    private int viewType;

    public FilterAdapter2(Context context, int viewType, List<FilterEntity.QueryField> queryFields, int selectedPosition) {
        // Keeps the caller's list in place of the empty default, so getItemCount and bind read
        // that list directly.
        this.queryFields = queryFields;
        this.viewType = viewType;
        inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return FilterViewHolder.inflate(inflater, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        holder.bind(position, viewType, itemClickListener, queryFields, selectedPosition);
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(queryFields);
    }

    public void setItemClickListener(IndexedItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private View checkMark;

        private FilterViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_label);
            checkMark = itemView.findViewById(R.id.check_mark);
        }

        public static FilterViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            return new FilterViewHolder(inflater.inflate(R.layout.view_holder_filter_item, parent, false));
        }

        private void bind(int position, int viewType, final IndexedItemClickListener listener, List<FilterEntity.QueryField> qf, int selectedPosition) {
            if (position > SafeCollections.size(qf)) {
                return;
            }
            FilterEntity.QueryField q = SafeCollections.get(qf, position);
            boolean isSelected = position == selectedPosition;
            SafeCollections.setText(label, q.desc);
            SafeCollections.setVisibility(checkMark, isSelected ? View.VISIBLE : View.INVISIBLE);
            label.setSelected(isSelected);
            // A new handler is set on each bind, so a recycled row always reports the position it
            // was last bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that Debounce reports as rapid are ignored and never reach the
                    // listener.
                    if (Debounce.isRapidClick()) {
                        return;
                    }
                    if (listener != null) {
                        listener.OnItemClick(position);
                    }
                }
            });
        }
    }
}
