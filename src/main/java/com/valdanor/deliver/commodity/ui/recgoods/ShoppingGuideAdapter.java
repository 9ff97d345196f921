/*
 * Adapts RecommendResponse.Goods items to GoodViewHolder rows inflated from shopping_guide_item2.
 * Every holder receives the same referrer and extraParams given to this adapter, so all item taps
 * report with them.
 */
package com.valdanor.deliver.commodity.ui.recgoods;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import a.a.a.c;

import com.valdanor.deliver.R;
import com.valdanor.deliver.commodity.entity.RecommendResponse;
import com.valdanor.deliver.personal.adapter.PersonalMultiAdapter;

import java.util.HashMap;
import java.util.Map;

public class ShoppingGuideAdapter extends c<RecommendResponse.Goods, GoodViewHolder> {
    private String referrer = "";
    private Map<String, String> extraParams = new HashMap<>();

    public ShoppingGuideAdapter(String referrer, Map<String, String> extraParams) {
        this.referrer = referrer;
        this.extraParams = extraParams;
    }

    @Override
    protected GoodViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        return createGoodViewHolder(inflater, parent);
    }

    @Override
    protected void a(GoodViewHolder holder, RecommendResponse.Goods entity) {
        bindGoodItem(holder, entity);
    }

    public GoodViewHolder createGoodViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_guide_item2, parent, false);
        // Each new holder gets this adapter's referrer and the same extraParams map.
        return new GoodViewHolder(v, referrer, extraParams);
    }

    public void bindGoodItem(GoodViewHolder holder, RecommendResponse.Goods item) {
        // 引导区域的商品数量只在 PersonalMultiAdapter 中提供，否则传 0
        holder.bindGoods(item, a(holder), (a() instanceof PersonalMultiAdapter) ? ((PersonalMultiAdapter) a()).getGuideCount() : 0);
    }
}
