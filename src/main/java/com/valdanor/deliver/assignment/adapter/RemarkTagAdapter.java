/*
 * Shows a list of text tags as toggleable chips and tracks which ones the user has picked. setTags
 * supplies the list and addSelectedTags supplies preselections. Every view holder is an inner
 * class, so it shares the adapter's selectedTags set: binding reads it and clicks add to it or
 * remove from it. getSelectedTags reads the selection back, filtered by the current tag list.
 */
package com.valdanor.deliver.assignment.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.amui.flexibleview.FlexibleTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RemarkTagAdapter extends RecyclerView.Adapter<RemarkTagAdapter.RemarkTagViewHolder> {
    private List<String> tags;

    /**
     * A set of tag strings, so duplicates collapse; a selected string missing from tags is kept
     * here but never returned by getSelectedTags.
     */
    private HashSet<String> selectedTags;

    public RemarkTagAdapter() {
        tags = new ArrayList<>();
        selectedTags = new HashSet<>();
    }


    /**
     * Holds the caller's list by reference and does not notify, so the caller must refresh the
     * view.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Adds to the existing selection without clearing it; null is ignored.
     */
    public void addSelectedTags(List<String> selectedTags) {
        if (selectedTags != null) {
            this.selectedTags.addAll(selectedTags);
        }
    }

    //返回按照tags中顺序排好序的
    public List<String> getSelectedTags() {
        List<String> results = new ArrayList<>();
        // Walks tags in display order, e.g. tags [A, B, C] with selection {C, A} gives [A, C].
        Iterator iterator = SafeCollections.iterator(tags);
        while (iterator.hasNext()) {
            String tag = (String) iterator.next();
            if (selectedTags.contains(tag)) {
                results.add(tag);
            }
        }
        return results;
    }

    @NonNull
    @Override
    public RemarkTagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_remark_tag_item, parent,false);
        return new RemarkTagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RemarkTagViewHolder holder, int position) {
        // Guards against a position beyond the current list when the list was swapped without a
        // refresh.
        if (position < SafeCollections.size(tags)) {
            holder.bindTag(SafeCollections.get(tags, position));
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(tags);
    }

    public class RemarkTagViewHolder extends RecyclerView.ViewHolder {
        private FlexibleTextView tagView;

        public RemarkTagViewHolder(@NonNull View itemView) {
            super(itemView);
            tagView = itemView.findViewById(R.id.tag_view);
        }

        public void bindTag(final String tag) {
            tagView.setText(tag);
            // Selection is restored from the shared set on every bind, so a recycled holder shows
            // the right state for its new tag.
            tagView.setSelected(selectedTags.contains(tag));
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's selected flag decides the toggle, and the set and the view are
                    // updated together so they stay in step.
                    if (tagView.isSelected()) {
                        selectedTags.remove(tag);
                        tagView.setSelected(false);
                    } else {
                        selectedTags.add(tag);
                        tagView.setSelected(true);
                    }
                }
            });
        }
    }
}
