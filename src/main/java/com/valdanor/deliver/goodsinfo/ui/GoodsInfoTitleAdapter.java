/*
 * Creates and binds the header row of the goods-info list. b inflates goods_info_title_vh into a
 * GoodsInfoTitleViewHolder, and a casts its arguments and passes them to bindHolder, which only
 * makes both text views visible. The entity's contents are never read, so every title row looks
 * the same. The casts in a expect a holder made by b and a GoodsInfoTitleEntity, and anything else
 * throws ClassCastException.
 */
package com.valdanor.deliver.goodsinfo.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.PatchInvoker;
import com.android.efix.h;
import com.android.efix.i;
import com.valdanor.deliver.R;
import com.valdanor.deliver.goodsinfo.entity.GoodsInfoTitleEntity;

public class GoodsInfoTitleAdapter extends a.a.a.c {
    public static PatchInvoker patchRedirect;

    @Override
    public void a(RecyclerView.ViewHolder holder, Object data) {
        bindHolder((GoodsInfoTitleViewHolder) holder, (GoodsInfoTitleEntity) data);
    }

    @Override
    public RecyclerView.ViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }

    public GoodsInfoTitleViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        // When the returned object's a flag is set, its b value is returned instead of inflating a
        // new holder.
        i proxy = h.a(new Object[]{inflater, parent}, this, patchRedirect, false, 1439);
        if (proxy.a) {
            return (GoodsInfoTitleViewHolder) proxy.b;
        }

        // attachToRoot is false so the RecyclerView adds the view itself; parent still supplies
        // the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goods_info_title_vh, parent, false);
        return new GoodsInfoTitleViewHolder(view);
    }

    public void bindHolder(GoodsInfoTitleViewHolder holder, GoodsInfoTitleEntity data) {
        if (h.a(new Object[]{holder, data}, this, patchRedirect, false, 1442).a) {
            return;
        }

        holder.showViews();
    }
}
