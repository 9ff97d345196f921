/*
 * Shows a row of remote icon tags, each drawn at one fixed height with its own aspect ratio.
 * setTags swaps in the caller's list by reference and refreshes. The overridden create and bind
 * calls delegate to public methods that inflate the tag layout and bind a tag only while the
 * position is still in range.
 */
package com.valdanor.deliver.personal.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;

import java.util.ArrayList;
import java.util.List;

public class IconTagAdapter extends RecyclerView.Adapter<IconTagAdapter.IconTagViewHolder>{
    List<WalletAndShoppingInfoResponse.IconTag> tags = new ArrayList<>();
    /**
     * 14dp converted to pixels once, when the class loads, and used as every icon's height.
     */
    private static final int iconSize = ScreenUtil.dip2px(14.0F);

    @Override
    public void onBindViewHolder(IconTagViewHolder holder, int position) {
        bindTagViewHolder(holder, position);
    }

    @Override
    public IconTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTagViewHolder(parent, viewType);
    }

    public IconTagViewHolder createTagViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_tag_item, parent, false);
        return new IconTagViewHolder(itemView);
    }

    public void bindTagViewHolder(IconTagViewHolder holder, int position) {
        if (SafeCollections.size(tags) > position){
            holder.bind(position, SafeCollections.get(tags, position));
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(tags);
    }

    /**
     * A null list is ignored; otherwise the caller's list itself is kept, so later changes to it
     * are read on the next bind.
     */
    public void setTags(List<WalletAndShoppingInfoResponse.IconTag> iconTags){
        if(iconTags != null){
            tags = iconTags;
            notifyDataSetChanged();
        }
    }

    static class IconTagViewHolder extends RecyclerView.ViewHolder{

        private ImageView iconView;
        public IconTagViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
        }

        public void bind(int position, WalletAndShoppingInfoResponse.IconTag tag){
            // Tags with no url or with a zero or negative size are skipped, which also keeps the
            // division below away from a zero height; the view keeps any earlier image.
            if (!TextUtils.isEmpty(tag.url) && tag.height > 0 && tag.width > 0){
                // keep the tag's aspect ratio at a fixed height
                int width = (int) (iconSize * (tag.width * 1.0) / tag.height);
                // With iconSize 42 px and a 60 by 20 tag, width is 42 * 60 / 20 = 126, so the
                // image decodes at 126 by 42 px.
                GlideUtils.with(itemView.getContext()).load(tag.url).decodeDesiredSize(width, iconSize).into(iconView);
            }
        }
    }
}
