/*
 * Displays a read-only list of tag strings as styled chips. setTags copies the strings into the
 * adapter's own list and redraws every row. Each holder colours its chip with one of two fixed
 * schemes, chosen by the tag's text.
 */
package com.valdanor.deliver.assignment.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.utils.ColorUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.amui.flexibleview.FlexibleTextView;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class SimpleTagAdapter extends RecyclerView.Adapter<SimpleTagAdapter.SimpleTagViewHolder> {
    private List<String> tags;

    public SimpleTagAdapter() {
        tags = new ArrayList<>();
    }

    public void setTags(List<String> tags) {
        // A null list is ignored and the previous tags stay shown.
        if (tags == null) {
            return;
        }
        // Copies rather than keeps the caller's list, so later changes by the caller do not reach
        // the adapter until setTags is called again.
        this.tags.clear();
        this.tags.addAll(tags);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SimpleTagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SimpleTagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_holder, parent, false));
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(tags);
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleTagViewHolder holder, int position) {
        holder.bindTag(SafeCollections.get(tags, position));
    }

    public static class SimpleTagViewHolder extends RecyclerView.ViewHolder {
        private FlexibleTextView tagView;

        public SimpleTagViewHolder(@NonNull View itemView) {
            super(itemView);
            tagView = itemView.findViewById(2131231569);
        }

        public void bindTag(String tag) {
            tagView.setText(tag);

            // An exact text match on this one literal selects the first scheme; every other tag
            // gets the second.
            if (TextUtils.equals(tag, "预约单")) {
                // Both branches set all four render properties, so a recycled holder never keeps
                // colours from its previous tag.
                tagView.getRender().setBgColor(ColorUtil.parseColorOrDefault("#FDF0F0"));
                tagView.getRender().setDefaultColor(ColorUtil.parseColorOrDefault("#E53B43"));
                tagView.getRender().setStrokeColor(ColorUtil.parseColorOrDefault("#E53B43"));
                // 0.2 dp is converted to pixels for the current screen density.
                tagView.getRender().setStrokeWidth(ScreenUtil.dip2px(0.2f));
            } else {
                tagView.getRender().setBgColor(ColorUtil.parseColorOrDefault("#FFF4EF"));
                tagView.getRender().setDefaultColor(ColorUtil.parseColorOrDefault("#FE732D"));
                tagView.getRender().setStrokeColor(ColorUtil.parseColorOrDefault("#FE732D"));
                tagView.getRender().setStrokeWidth(ScreenUtil.dip2px(0.2f));
            }
        }
    }
}
