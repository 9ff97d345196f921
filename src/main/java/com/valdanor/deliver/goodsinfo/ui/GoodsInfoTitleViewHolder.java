/*
 * Keeps the title and subtitle views of a title row, looked up once in the constructor, and makes
 * both visible when bound.
 */
package com.valdanor.deliver.goodsinfo.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.h;
import com.valdanor.deliver.R;

public class GoodsInfoTitleViewHolder extends RecyclerView.ViewHolder {
    public static PatchInvoker patchRedirect;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 额外说明
     */
    private TextView subtitleView;

    public GoodsInfoTitleViewHolder(View itemView) {
        super(itemView);
        if (h.a(new Object[]{itemView}, this, patchRedirect, false, 1415).a) {
            return;
        }

        titleView = (TextView) itemView.findViewById(R.id.tv_goods_info_title);
        subtitleView = (TextView) itemView.findViewById(R.id.tv_goods_info_subtitle);
    }

    public void showViews() {
        if (h.a(this, patchRedirect, false, 1416).a) {
            return;
        }

        // Only visibility changes here; no text is set, so whatever the layout holds is shown.
        titleView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
    }
}
