/*
 * Supplies the drawable shown for the tab at a given position.
 */
package com.valdanor.pinduoduo.deliver.layout;

import android.graphics.drawable.Drawable;

public interface TabIconProvider {

    /**
     * 返回指定位置Tab的图标
     */
    Drawable getIcon(int position);
}
