/*
 * Provides the goods-info title row. It inflates rec_goods_info_title_vh and, on bind, makes the
 * holder's title and subtitle visible without reading the EmptyRecommendEntity. The two overrides
 * only delegate to the public create and bind methods.
 */
package com.valdanor.deliver.commodity.ui.recgoods;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import a.a.a.c;

import com.valdanor.deliver.R;
import com.valdanor.deliver.commodity.entity.EmptyRecommendEntity;

public class GoodsInfoTitleAdapter extends c<EmptyRecommendEntity, GoodsInfoTitleViewHolder> {

    public GoodsInfoTitleAdapter() {
    }

    @Override
    protected GoodsInfoTitleViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        return createTitleViewHolder(inflater, parent);
    }

    @Override
    protected void a(GoodsInfoTitleViewHolder holder, EmptyRecommendEntity entity) {
        bindTitle(holder, entity);
    }

    public GoodsInfoTitleViewHolder createTitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflates with the parent's context and attachToRoot false, so the RecyclerView itself
        // attaches the row; the passed inflater is not used.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_goods_info_title_vh, parent, false);
        return new GoodsInfoTitleViewHolder(v);
    }

    public void bindTitle(GoodsInfoTitleViewHolder holder, EmptyRecommendEntity item) {
        holder.showTitles();
    }
}
