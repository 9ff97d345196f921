/*
 * Holds the title and subtitle views of the goods-info header row and can make both visible;
 * nothing here sets their text, which comes from the layout.
 */
package com.valdanor.deliver.commodity.ui.recgoods;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;

public class GoodsInfoTitleViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private TextView subtitleView;

    public GoodsInfoTitleViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_goods_info_title);
        subtitleView = itemView.findViewById(R.id.tv_goods_info_subtitle);
    }

    public void showTitles() {
        titleView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
    }
}
