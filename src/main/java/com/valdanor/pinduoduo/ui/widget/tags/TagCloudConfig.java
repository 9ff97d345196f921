/*
 * Reads tag spacing, line settings, alignment and click options from the TagCloudLayout styleable
 * attributes, falling back to the field defaults when an attribute is absent, and hands them to
 * the tag layouts through getters.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.valdanor.deliver.R;

public class TagCloudConfig {

    private int lineSpacing = 5;
    private int tagSpacing = 10;
    private String align = "left";
    private int maxLines = 3;
    private boolean disableItemClick = false;
    private boolean expandable = false;
    /**
     * Integer.MAX_VALUE means no line cap in the layouts that copy this value into maxLines.
     */
    private int lineLimit = Integer.MAX_VALUE;

    public TagCloudConfig() {

    }

    public TagCloudConfig(Context context, AttributeSet attr) {
        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.TagCloudLayout);
        try {
            // Spacing attributes are read as dimensions converted to whole pixels, while the
            // defaults 5 and 10 are used as raw pixel values.
            lineSpacing = typedArray.getDimensionPixelSize(R.styleable.TagCloudLayout_tag_line_spacing, 5);
            tagSpacing = typedArray.getDimensionPixelSize(R.styleable.TagCloudLayout_tag_spacing, 10);
            maxLines = typedArray.getInteger(R.styleable.TagCloudLayout_tag_max_lines, 3);
            expandable = typedArray.getBoolean(R.styleable.TagCloudLayout_tag_expandable, false);
            disableItemClick = typedArray.getBoolean(R.styleable.TagCloudLayout_tag_disable_item_click, false);
            lineLimit = typedArray.getInteger(R.styleable.TagCloudLayout_tag_line_limit, Integer.MAX_VALUE);
            // getString returns null when the attribute is unset; the "left" default is kept then.
            String alignValue = typedArray.getString(R.styleable.TagCloudLayout_tag_align);
            if (alignValue != null) align = alignValue;
        } finally {
            // The TypedArray is recycled in finally, so it is released even if a read throws.
            typedArray.recycle();
        }
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getTagSpacing() {
        return tagSpacing;
    }

    public int getLineLimit() {
        return lineLimit;
    }

    public String getAlign() {
        return align;
    }

    public boolean isDisableItemClick() {
        return disableItemClick;
    }
}
