/*
 * A view that only carries a tab's text, icon and gravity in public fields; it adds no drawing or
 * layout logic of its own.
 */
package com.valdanor.pinduoduo.deliver.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public final class TabItem extends View {

    public CharSequence text;
    public Drawable icon;
    public int gravity;

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
