/*
 * Feeds text tags into a horizontal RecyclerView, each row showing an optional icon followed by
 * coloured text. setItems first trims the list with trimToWidth and then refreshes the view.
 * trimToWidth adds up each tag's icon width, measured text width and 6dp gap, and keeps only the
 * leading tags that fit an estimated row width. RecyclerView's create and bind calls forward to
 * the typed onCreateTagViewHolder and onBindTagViewHolder. Each holder hides its icon or its text
 * when that data is missing. Most methods first offer the call to the patch proxy and return early
 * when it reports the call as handled.
 */
package com.valdanor.deliver.commodity.ui.text;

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
import com.valdanor.deliver.commodity.entity.RecommendResponse;
import com.valdanor.foundation.uikit.utils.ColorUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;

import java.util.ArrayList;
import java.util.List;

public class TextTagAdapter extends RecyclerView.Adapter {
    public static PatchInvoker redirectHolder;

    /**
     * Empty until setItems is called. After that it is either the caller's list itself or a
     * subList view of it.
     */
    List<RecommendResponse.TextTag> items;
    /**
     * 12dp in pixels. bind uses it to size icons and trimToWidth uses it to estimate their widths,
     * so both agree.
     */
    private static final int ICON_HEIGHT;

    /**
     * Holds the icon and text views of one text_tag_item row and fills them from one tag.
     */
    static class TextTagViewHolder extends RecyclerView.ViewHolder {
        public static PatchInvoker redirectHolder;

        private ImageView iconView;
        private TextView textView;

        public TextTagViewHolder(View view) {
            super(view);
            if (PatchProxy.proxy(new Object[]{view}, this, redirectHolder, false, 954).isSupported) {
                return;
            }
            this.iconView = (ImageView) view.findViewById(2131231204);
            this.textView = (TextView) view.findViewById(2131231778);
        }

        public void bind(int position, RecommendResponse.TextTag textTag) {
            if (PatchProxy.proxy(new Object[]{Integer.valueOf(position), textTag}, this, redirectHolder, false, 957).isSupported) {
                return;
            }
            // The icon is shown only when the tag has a link URL, which is used as the image
            // source, and positive dimensions. The positive height also rules out a division by
            // zero below.
            if (TextUtils.isEmpty(textTag.linkUrl) || textTag.height <= 0 || textTag.width <= 0) {
                // GONE takes the icon out of the layout, so the text starts at the row's start
                // edge.
                SafeCollections.setVisibility(this.iconView, View.GONE);
            } else {
                SafeCollections.setVisibility(this.iconView, View.VISIBLE);
                // Keep the icon's aspect ratio at a fixed height.
                int width = (int) (TextTagAdapter.ICON_HEIGHT * (textTag.width * 1.0d) / textTag.height);
                // Worked example: on a screen where 12dp is 36px, a 40x20 tag gets 36 * 40 / 20 =
                // 72px, and the image is decoded at 72x36.
                GlideUtils.with(this.itemView.getContext()).load(textTag.linkUrl).decodeDesiredSize(width, TextTagAdapter.ICON_HEIGHT).into(this.iconView);
            }
            // Text is checked separately from the icon, so a row may show the icon only, the text
            // only, both, or neither.
            if (TextUtils.isEmpty(textTag.text)) {
                this.textView.setVisibility(View.GONE);
                return;
            }
            this.textView.setVisibility(View.VISIBLE);
            SafeCollections.setText(this.textView, textTag.text);
            this.textView.setTextColor(ColorUtil.parseColorOrDefault(textTag.textColor));
        }
    }

    static {
        // Both branches assign the final field. When the proxy claims the static initializer, the
        // height is 0.
        if (PatchProxy.proxy(null, redirectHolder, true, 988).isSupported) {
            ICON_HEIGHT = 0;
        } else {
            ICON_HEIGHT = ScreenUtil.dip2px(12.0f);
        }
    }

    public TextTagAdapter() {
        if (PatchProxy.proxy(this, redirectHolder, false, 946).isSupported) {
            return;
        }
        this.items = new ArrayList<>();
    }

    public TextTagViewHolder onCreateTagViewHolder(ViewGroup viewGroup, int viewType) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{viewGroup, Integer.valueOf(viewType)}, this, redirectHolder, false, 953);
        if (patchResult.isSupported) {
            return (TextTagViewHolder) patchResult.result;
        }
        return new TextTagViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.text_tag_item, viewGroup, false));
    }

    public void onBindTagViewHolder(TextTagViewHolder textTagViewHolder, int position) {
        if (PatchProxy.proxy(new Object[]{textTagViewHolder, Integer.valueOf(position)}, this, redirectHolder, false, 958).isSupported) {
            return;
        }
        // Positions past the end of the list are skipped, leaving the holder's previous content in
        // place.
        if (SafeCollections.size(this.items) > position) {
            textTagViewHolder.bind(position, SafeCollections.get(this.items, position));
        }
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public int getItemCount() {
        PatchResult patchResult = PatchProxy.proxy(this, redirectHolder, false, 962);
        return patchResult.isSupported ? ((Integer) patchResult.result).intValue() : SafeCollections.size(this.items);
    }

    public void setItems(Context context, List<RecommendResponse.TextTag> list) {
        // A null list is ignored and the current tags stay on screen.
        if (PatchProxy.proxy(new Object[]{context, list}, this, redirectHolder, false, 965).isSupported || list == null) {
            return;
        }
        // Trimming runs once per update, not on every bind, so bind never has to check whether a
        // tag fits.
        this.items = trimToWidth(context, list);
        notifyDataSetChanged();
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        onBindTagViewHolder((TextTagViewHolder) viewHolder, position);
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateTagViewHolder(viewGroup, viewType);
    }

    // Keeps only the leading tags that fit into one line of the available width.
    private List<RecommendResponse.TextTag> trimToWidth(Context context, List<RecommendResponse.TextTag> list) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{context, list}, this, redirectHolder, false, 977);
        if (patchResult.isSupported) {
            return (List) patchResult.result;
        }
        // While this A/B flag is on, the list is returned untrimmed and every tag is shown, even
        // if the row overflows.
        if (AbTestManager.getBoolean("ab_shop_text_tag_filter_abort_14400", false)) {
            return list;
        }
        try {
            new ArrayList<>();
            // Estimated row width. Worked example on a 1080px screen at 3x density: (1080 - 117) /
            // 2 = 481 with integer division, then 481 - 48 = 433px.
            int displayWidth = ((ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(39.0f)) / 2) - ScreenUtil.dip2px(16.0f);
            Paint paint = new Paint();
            // Text is measured at 12dp. The estimate holds only as far as this matches the size
            // the rows actually draw text at.
            paint.setTextSize(ScreenUtil.dip2px(12.0f));
            int usedWidth = 0;
            // Defaults to the whole list, so nothing is dropped when every tag fits.
            int size = list.size();
            for (int index = 0; index < list.size(); index++) {
                RecommendResponse.TextTag textTag = list.get(index);
                if (!TextUtils.isEmpty(textTag.linkUrl) && textTag.height > 0 && textTag.width > 0) {
                    // Uses the same formula as bind, truncated to int, so the estimated icon width
                    // matches the drawn one.
                    usedWidth += (int) (ICON_HEIGHT * (textTag.width * 1.0d) / textTag.height);
                }
                if (!TextUtils.isEmpty(textTag.text)) {
                    usedWidth += (int) paint.measureText(textTag.text);
                }
                // Matches TextItemDecoration's 6dp right offset and is counted for the last tag
                // too.
                usedWidth += ScreenUtil.dip2px(6.0f);
                // The overflowing tag is itself excluded. Worked example: with 433px available and
                // two tags each 200px wide plus an 18px gap, the total goes 218 and then 436, so
                // size becomes 1 and only the first tag is kept. If the first tag alone overflows,
                // the result is empty.
                if (usedWidth > displayWidth) {
                    size = index;
                    break;
                }
            }
            // subList returns a view backed by the caller's list, so later changes to that list
            // are visible through the adapter.
            return list.subList(0, size);
        } catch (Exception e) {
            PLog.e("TextTagAdapter", Log.getStackTraceString(e));
            return list;
        }
    }
}
