/*
 * Stands in for a run of text with the room an image needs, copying size, margins, URL and click
 * listener from a SquireEntity. getSize gives the width as the dp width in pixels plus both
 * margins taken as pixels, and stretches the line's font metrics to the image height.
 * SquireTextView reads the getters to place an image view over that reserved room.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class SquireImageSpan extends ReplacementSpan {
    private int marginRight;
    private int marginLeft;
    private int height;
    private int width;
    private String url;
    private SquireClickListener listener;

    /**
     * Values are copied once here, so later changes to the entity's fields do not reach this span.
     */
    public SquireImageSpan(SquireEntity item) {
        this.height = item.getHeight();
        this.width = item.getWidth();
        this.marginLeft = item.getMarginLeft();
        this.marginRight = item.getMarginRight();
        this.url = item.getUrl();
        this.listener = item.getListener();
    }

    public String getUrl() {
        return this.url;
    }

    public int getHeight() {
        return this.height;
    }

    public int getMarginLeft() {
        return this.marginLeft;
    }

    public int getWidth() {
        return this.width;
    }

    public SquireClickListener getListener() {
        return this.listener;
    }


    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        PLog.i("SquireSpan", "getSize is %s", ScreenUtil.dip2px(width));
        if (fm != null) {
            // Reserve the image height, shifted up by a quarter of the font height
            Paint.FontMetricsInt fontHeight = paint.getFontMetricsInt();
            int h = fontHeight.bottom - fontHeight.top;
            int textHeight = h / 4;
            int addHeight = ScreenUtil.dip2px(height) / 2 - textHeight;
            // Example: font bottom minus top of 40 gives textHeight 10; a 20dp image at density 2
            // is 40px, so addHeight is 10, top -30 and bottom 10, a 40px band centred 10px above
            // the baseline.
            fm.top = fm.ascent = -addHeight - 2 * textHeight;
            fm.bottom = fm.descent = addHeight;
        }
        return ScreenUtil.dip2px(width) + marginLeft + marginRight;
    }

    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        PLog.i("SquireSpan", "draw text is %s, start is %s, end is %s, x is %s. top is %s, y is %s, bottom is %s", text, start, end, x, top, y, bottom);
        canvas.save();
        float transX = x;
        // Centres the image within the line: top 0, bottom 60 and a 40px image give a top of 10.
        top = (bottom - top - ScreenUtil.dip2px(height)) / 2 + top;
        float transY = (float) top;
        canvas.translate(transX, transY);
        canvas.restore();
    }
}
