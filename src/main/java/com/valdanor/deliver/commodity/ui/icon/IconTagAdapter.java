/*
 * Feeds a list of icon tags into a RecyclerView, with one ImageView per tag. setItems replaces the
 * list and refreshes the view. RecyclerView's onCreateViewHolder and onBindViewHolder forward to
 * the typed onCreateTagViewHolder and onBindTagViewHolder. Each holder then loads its tag's image
 * at a fixed height, with the width scaled from the tag's own width and height. Most methods first
 * offer the call to the patch proxy and return early, or return its result, when it reports the
 * call as handled.
 */
package com.valdanor.deliver.commodity.ui.icon;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.deliver.R;
import com.valdanor.deliver.commodity.entity.RecommendResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;

import java.util.ArrayList;
import java.util.List;

public class IconTagAdapter extends RecyclerView.Adapter {
    public static PatchInvoker redirectHolder;

    /**
     * Set to an empty list by the constructor and later replaced as a whole, not copied, by
     * setItems, so the adapter shares the caller's list object.
     */
    List<RecommendResponse.IconTag> items;
    /**
     * Target icon height in pixels: 14dp converted for the screen density in the static block
     * below. bind derives each icon's width from it.
     */
    private static final int ICON_HEIGHT;

    /**
     * Holds the single ImageView of one inflated icon_tag_item row and loads one tag's image into
     * it on each bind.
     */
    static class IconTagViewHolder extends RecyclerView.ViewHolder {
        public static PatchInvoker redirectHolder;

        private ImageView iconView;

        public IconTagViewHolder(View view) {
            super(view);
            if (PatchProxy.proxy(new Object[]{view}, this, redirectHolder, false, 943).isSupported) {
                return;
            }
            this.iconView = (ImageView) view.findViewById(2131231168);
        }

        public void bind(int position, RecommendResponse.IconTag iconTag) {
            if (PatchProxy.proxy(new Object[]{Integer.valueOf(position), iconTag}, this, redirectHolder, false, 947).isSupported) {
                return;
            }
            // This check also keeps the division below from using a zero height. When a tag is
            // skipped, the ImageView is cleared and any load still pending for it is cancelled.
            if (TextUtils.isEmpty(iconTag.iconUrl) || iconTag.height <= 0 || iconTag.width <= 0) {
                GlideUtils.clear(this.iconView);
                this.iconView.setImageDrawable(null);
                return;
            }
            // Keep the icon's aspect ratio at a fixed height.
            int width = (int) (IconTagAdapter.ICON_HEIGHT * (iconTag.width * 1.0d) / iconTag.height);
            // Worked example: on a screen where 14dp is 42px, a 60x20 tag gives a width of 42 * 60
            // / 20 = 126px, and the image is decoded at 126x42 instead of its source size.
            GlideUtils.with(this.itemView.getContext()).load(iconTag.iconUrl).decodeDesiredSize(width, IconTagAdapter.ICON_HEIGHT).into(this.iconView);
        }
    }

    static {
        // Both branches assign the final field, as Java requires. When the proxy claims the static
        // initializer, the height is 0.
        if (PatchProxy.proxy(null, redirectHolder, true, 966).isSupported) {
            ICON_HEIGHT = 0;
        } else {
            ICON_HEIGHT = ScreenUtil.dip2px(14.0f);
        }
    }

    public IconTagAdapter() {
        if (PatchProxy.proxy(this, redirectHolder, false, 942).isSupported) {
            return;
        }
        // Starting with an empty list lets getItemCount return 0 before the first setItems call.
        this.items = new ArrayList<>();
    }

    public IconTagViewHolder onCreateTagViewHolder(ViewGroup viewGroup, int viewType) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{viewGroup, Integer.valueOf(viewType)}, this, redirectHolder, false, 948);
        if (patchResult.isSupported) {
            return (IconTagViewHolder) patchResult.result;
        }
        return new IconTagViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.icon_tag_item, viewGroup, false));
    }

    public void onBindTagViewHolder(IconTagViewHolder iconTagViewHolder, int position) {
        if (PatchProxy.proxy(new Object[]{iconTagViewHolder, Integer.valueOf(position)}, this, redirectHolder, false, 952).isSupported) {
            return;
        }
        // Positions at or past the end of the list are ignored, so that holder keeps whatever it
        // showed when it was last bound.
        if (SafeCollections.size(this.items) > position) {
            iconTagViewHolder.bind(position, SafeCollections.get(this.items, position));
        }
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public int getItemCount() {
        PatchResult patchResult = PatchProxy.proxy(this, redirectHolder, false, 959);
        return patchResult.isSupported ? ((Integer) patchResult.result).intValue() : SafeCollections.size(this.items);
    }

    public void setItems(List<RecommendResponse.IconTag> list) {
        // A null list is ignored and the current tags stay on screen. An empty list clears the
        // strip.
        if (PatchProxy.proxy(new Object[]{list}, this, redirectHolder, false, 961).isSupported || list == null) {
            return;
        }
        this.items = list;
        // A full refresh rebinds every visible holder. This is why bind clears the image when it
        // skips a tag, since recycled holders would otherwise keep an old icon.
        notifyDataSetChanged();
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast relies on onCreateViewHolder handing out holders made by onCreateTagViewHolder.
        onBindTagViewHolder((IconTagViewHolder) viewHolder, position);
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateTagViewHolder(viewGroup, viewType);
    }
}
