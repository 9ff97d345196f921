/*
 * Creates and binds goods-card rows. b inflates shopping_guide_item into a GoodsInfoViewHolder,
 * handing it the adapter's page source and extra params. a casts the holder and data and binds
 * them with the value of a(holder) as the position. Every holder receives the same map reference
 * given to the constructor, so changes to that map show up in all later click reports.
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
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;

import java.util.HashMap;
import java.util.Map;

public class ShoppingGuideAdapter extends a.a.a.c {
    public static PatchInvoker patchRedirect;
    private String pageSource;
    private Map<String, String> extraParams;

    public ShoppingGuideAdapter(String pageSource, Map<String, String> extraParams) {
        if (h.a(new Object[]{pageSource, extraParams}, this, patchRedirect, false, 1426).a) {
            return;
        }

        // The defaults are overwritten at once, so null arguments end up stored as null.
        this.pageSource = "";
        this.extraParams = new HashMap<>();
        this.pageSource = pageSource;
        this.extraParams = extraParams;
    }

    @Override
    public void a(RecyclerView.ViewHolder holder, Object data) {
        // Throws ClassCastException unless the holder came from b and the data is a
        // GoodsGuideInfo.
        bindHolder((GoodsInfoViewHolder) holder, (WalletAndShoppingInfoResponse.GoodsGuideInfo) data);
    }

    @Override
    public RecyclerView.ViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }

    public GoodsInfoViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        i proxy = h.a(new Object[]{inflater, parent}, this, patchRedirect, false, 1427);
        if (proxy.a) {
            return (GoodsInfoViewHolder) proxy.b;
        }

        // attachToRoot is false so the RecyclerView attaches the view; parent still provides the
        // layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_guide_item, parent, false);
        return new GoodsInfoViewHolder(view, pageSource, extraParams);
    }

    public void bindHolder(GoodsInfoViewHolder holder, WalletAndShoppingInfoResponse.GoodsGuideInfo data) {
        if (h.a(new Object[]{holder, data}, this, patchRedirect, false, 1432).a) {
            return;
        }

        // The parity of this position decides the card's dividers and padding in bind.
        holder.bind(data, a(holder));
    }
}
