/*
 * Shows a list of tag strings in a RecyclerView, one row per string built from the mall_tag_holder
 * layout. setItems replaces the content and refreshes the whole list. Each bind puts the string at
 * that position into the row's label.
 */
package com.valdanor.deliver.assignment.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class MallTagAdapter extends RecyclerView.Adapter<MallTagAdapter.MallTagViewHolder> {

    private List<String> items;

    public MallTagAdapter() {
        items = new ArrayList<>();
    }

    /**
     * A null list is ignored and the current tags stay. Otherwise the strings are copied into the
     * adapter's own list, so later changes to the caller's list do not show until setItems is
     * called again.
     */
    public void setItems(List<String> items) {
        if (items == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MallTagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MallTagViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.mall_tag_holder, parent, false));
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(items);
    }

    @Override
    public void onBindViewHolder(@NonNull MallTagViewHolder holder, int position) {
        // The row for position 0 gets the first tag, position 1 the second, and so on.
        holder.setText(SafeCollections.get(items, position));
    }

    public static class MallTagViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        public MallTagViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_tag);
        }

        public void setText(String text) {
            SafeCollections.setText(label, text);
        }
    }
}
