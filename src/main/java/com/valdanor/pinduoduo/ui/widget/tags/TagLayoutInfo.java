/*
 * Holds one tag's measured frame, zero-based line index and overflow flag. SeeMoreTagLayout fills
 * these while measuring and reads them back to refit the last visible line.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.graphics.Rect;

public class TagLayoutInfo {

    private Rect bounds;
    private int line;
    private boolean lineBreak;

    public TagLayoutInfo() {
        this.bounds = new Rect();
    }

    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    /**
     * Width is derived from the stored frame, so it is 0 until setBounds has run.
     */
    public int getWidth() {
        return bounds.right - bounds.left;
    }


    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public boolean isLineBreak() {
        return lineBreak;
    }

    public void setLineBreak(boolean lineBreak) {
        this.lineBreak = lineBreak;
    }
}
