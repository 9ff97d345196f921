/*
 * Shows a one-line hint row that displays a FilterEntity.PageInfo's hintText. The overrides a and
 * b cast and forward to bindHolder and createHolder, which inflate vh_hint and set the text.
 */
package com.valdanor.deliver.assignment.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.FilterEntity;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class PageHintAdapter extends a.a.a.c {

    @Override
    public void a(RecyclerView.ViewHolder holder, Object o) {
        bindHolder((PageHintViewHolder) holder, (FilterEntity.PageInfo) o);
    }

    @Override
    public RecyclerView.ViewHolder b(LayoutInflater inflater, ViewGroup group) {
        return createHolder(inflater, group);
    }

    public PageHintViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.vh_hint, parent, false);
        return new PageHintViewHolder(view);
    }

    public void bindHolder(PageHintViewHolder holder, FilterEntity.PageInfo data) {
        // Null data skips binding, so a recycled holder keeps whatever hint text it showed before.
        if (data != null) {
            holder.bindPage(data);
        }
    }

    protected class PageHintViewHolder extends RecyclerView.ViewHolder {
        private TextView hintView;

        public PageHintViewHolder(View itemView) {
            super(itemView);

            hintView = itemView.findViewById(R.id.tv_page_hint);
        }

        public void bindPage(FilterEntity.PageInfo pageInfo) {
            SafeCollections.setText(hintView, pageInfo.hintText);
        }
    }
}
