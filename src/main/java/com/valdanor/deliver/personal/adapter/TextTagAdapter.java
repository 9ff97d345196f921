/*
 * Adapter for a horizontal list of tags, each shown as an optional icon and an optional text.
 * setData replaces the items with the leading tags that fit the available width and redraws the
 * list. onBindViewHolder hands each item to TagViewHolder.bind, which shows or hides the icon and
 * the text. Icons share one fixed height, imageHeight, and their width is scaled by each tag's own
 * width and height, in both filterTags and bind.
 */
package com.valdanor.deliver.personal.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;
import com.valdanor.foundation.uikit.utils.ColorUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;

import java.util.ArrayList;
import java.util.List;

public class TextTagAdapter extends RecyclerView.Adapter {
    public static PatchInvoker efixTag;
    List<WalletAndShoppingInfoResponse.TextTag> items;
    /**
     * 12dp in pixels, computed once in the static block. A tag of width 60 and height 20 at an
     * imageHeight of 36px gets an icon 108px wide.
     */
    private static int imageHeight;

    static {
        if (!PatchProxy.proxy(null, efixTag, true, 1757).isSupported) {
            imageHeight = ScreenUtil.dip2px(12.0f);
        }
    }

    public TextTagAdapter() {
        if (PatchProxy.proxy(this, efixTag, false, 1737).isSupported) {
            return;
        }
        this.items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((TagViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createTagViewHolder(viewGroup, viewType);
    }

    public TagViewHolder createTagViewHolder(ViewGroup viewGroup, int viewType) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{viewGroup, Integer.valueOf(viewType)}, this, efixTag, false, 1738);
        if (patchResult.isSupported) {
            return (TagViewHolder) patchResult.result;
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.text_tag_item, viewGroup, false);
        return new TagViewHolder(view);
    }

    public void bind(TagViewHolder tagViewHolder, int position) {
        if (PatchProxy.proxy(new Object[]{tagViewHolder, Integer.valueOf(position)}, this, efixTag, false, 1746).isSupported) {
            return;
        }
        // A position at or beyond the item count is skipped, and the holder is left as it was.
        if (SafeCollections.size(this.items) > position) {
            tagViewHolder.bind(position, SafeCollections.get(this.items, position));
        }
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = PatchProxy.proxy(this, efixTag, false, 1747);
        if (patchResult.isSupported) {
            return (Integer) patchResult.result;
        }
        return SafeCollections.size(this.items);
    }

    public void setData(Context context, List<WalletAndShoppingInfoResponse.TextTag> list) {
        // A null list returns early and keeps the previous items on screen.
        if (PatchProxy.proxy(new Object[]{context, list}, this, efixTag, false, 1749).isSupported || list == null) {
            return;
        }
        this.items = filterTags(context, list);
        notifyDataSetChanged();
    }

    // Keeps only the leading tags whose icons and texts fit into half the screen width.
    private List<WalletAndShoppingInfoResponse.TextTag> filterTags(Context context, List<WalletAndShoppingInfoResponse.TextTag> list) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{context, list}, this, efixTag, false, 1752);
        if (patchResult.isSupported) {
            return (List) patchResult.result;
        }
        // When this AB flag is on, the whole list is used with no width check.
        if (AbTestManager.getBoolean("ab_shop_text_tag_filter_abort", false)) {
            return list;
        }
        try {
            List<WalletAndShoppingInfoResponse.TextTag> arrayList = new ArrayList<>();
            // Half of the display width minus 39dp, less 16dp more. At a density of 1 on a 360px
            // display this gives (360 - 39) / 2 = 160 by integer division, minus 16 = 144.
            int maxWidth = ((ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(39.0f)) / 2) - ScreenUtil.dip2px(16.0f);
            Paint paint = new Paint();
            paint.setTextSize(ScreenUtil.dip2px(12.0f));
            int totalWidth = 0;
            for (int index = 0; index < list.size(); index++) {
                WalletAndShoppingInfoResponse.TextTag textTag = list.get(index);
                if (!TextUtils.isEmpty(textTag.url) && textTag.height > 0 && textTag.width > 0) {
                    // Uses the same scaled icon width that bind decodes; a tag with no URL or a
                    // non-positive dimension adds nothing.
                    totalWidth += (int) (imageHeight * (textTag.width * 1.0d) / textTag.height);
                }
                if (!TextUtils.isEmpty(textTag.text)) {
                    totalWidth += (int) paint.measureText(textTag.text);
                }
                // Each tag adds 6dp of spacing, and the check includes it. With maxWidth 144 and
                // two tags measuring 70 each, the first makes 76 and fits; the second makes 76 +
                // 70 + 6 = 152 and exceeds 144, so only the first tag is kept.
                int nextWidth = totalWidth + ScreenUtil.dip2px(6.0f);
                if (nextWidth > maxWidth) {
                    // Cuts before the tag that overflows, so an overflowing first tag gives an
                    // empty list. subList is a view backed by the caller's list.
                    return list.subList(0, index);
                }
                totalWidth = nextWidth;
            }
            return list.subList(0, list.size());
        } catch (Exception e) {
            PLog.e("TextTagAdapter", Log.getStackTraceString(e));
            return list;
        }
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {
        public static PatchInvoker efixTag;
        private ImageView icon;
        private TextView text;

        public TagViewHolder(View view) {
            super(view);
            if (PatchProxy.proxy(new Object[]{view}, this, efixTag, false, 1708).isSupported) {
                return;
            }
            this.icon = (ImageView) view.findViewById(R.id.tag_icon);
            this.text = (TextView) view.findViewById(R.id.tag_text);
        }

        public void bind(int position, WalletAndShoppingInfoResponse.TextTag textTag) {
            if (PatchProxy.proxy(new Object[]{Integer.valueOf(position), textTag}, this, efixTag, false, 1709).isSupported) {
                return;
            }
            // The icon is hidden unless it has a URL and both dimensions are positive.
            if (TextUtils.isEmpty(textTag.url) || textTag.height <= 0 || textTag.width <= 0) {
                SafeCollections.setVisibility(this.icon, View.GONE);
            } else {
                SafeCollections.setVisibility(this.icon, View.VISIBLE);
                // Decodes the icon at the scaled width and the fixed height that filterTags
                // counted.
                GlideUtils.with(this.itemView.getContext()).load(textTag.url).decodeDesiredSize((int) (imageHeight * (textTag.width * 1.0d) / textTag.height), imageHeight).into(this.icon);
            }
            // An empty text hides the text view and returns before any color is applied.
            if (TextUtils.isEmpty(textTag.text)) {
                this.text.setVisibility(View.GONE);
                return;
            }
            this.text.setVisibility(View.VISIBLE);
            SafeCollections.setText(this.text, textTag.text);
            // The tag's textColor string is parsed through parseColorOrDefault.
            this.text.setTextColor(ColorUtil.parseColorOrDefault(textTag.textColor));
        }
    }
}
