package com.valdanor.pinduoduo.amui.clip.view;

/**
 * A clipped view that draws a stroke around its clip shape; ClipHelper sets the stroke colour for
 * the view's current state.
 */
public interface ClipStrokeView {
    void setStrokeColor(int color);
}
