/*
 * Wraps a TextView in a frame and overlays an ImageView for each image span in its text. setText
 * stores the text, removes old overlays, sets needsPosition and hands the text to the inner
 * TextView; the next onMeasure, once the TextView has a Layout, reads where each SquireImageSpan
 * starts and adds an overlay there, loading the span's URL with Glide. The image span itself only
 * reserves the room, and the overlay fills it. Child 0 is the TextView, and overlays are added
 * after it.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.amui.flexibleview.helper.FlexibleRender;
import com.valdanor.pinduoduo.amui.flexibleview.helper.FlexibleRenderBase;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;

import java.util.List;

public class SquireTextView extends FrameLayout {
    private TextView textView;
    private FlexibleRender render;
    private boolean needsPosition;
    private CharSequence text;

    /**
     * Returns the same FlexibleRender as getFlexibleRender, typed as its base.
     */
    public FlexibleRenderBase getRender() {
        return getFlexibleRender();
    }

    public SquireTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The inner TextView is built from the same attributes as this frame, so XML text attributes
     * reach it; the render is tied to that TextView.
     */
    public SquireTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textView = new TextView(context, attrs);
        render = new FlexibleRender(context, textView, attrs);
        this.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    public FlexibleRender getFlexibleRender() {
        return render;
    }

    public Layout getLayout() {
        return textView.getLayout();
    }

    public float getTextSize() {
        return textView.getTextSize();
    }

    public void setMaxLines(int maxlines) {
        textView.setMaxLines(maxlines);
    }

    public int getMaxLines() {
        return textView.getMaxLines();
    }

    /**
     * Overlays for the previous text are removed first, and new positions wait for the next
     * measure because the new Layout does not exist yet.
     */
    public final void setText(CharSequence text) {
        this.text = text;
        this.clearImageViews();
        this.needsPosition = true;
        SafeCollections.setText(textView, text);
    }

    public void requestLayout() {
        super.requestLayout();
    }


    // Child 0 is the text view; image overlays are added after it.
    private void clearImageViews() {
        // Walks from the last child down to index 1 so a removal never shifts a child not yet
        // checked; with three children it checks indexes 2 and 1 and never the TextView.
        for (int i = getChildCount(); i > 1; --i) {
            View v = this.getChildAt(i - 1);
            PLog.i("SquireTextView", "child View is " + v);
            if (v instanceof ImageView) {
                removeViewAt(i - 1);
            }
        }
    }


    public CharSequence getText() {
        return textView.getText();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        PLog.i("SquireTextView", "=========== onMeasure ===================");
        if (this.needsPosition) {
            // The flag is cleared before overlays are added, so the re-layout that addView
            // requests does not add them a second time. Positions come after super.onMeasure since
            // the TextView's Layout is only ready then.
            this.needsPosition = false;
            PLog.i("SquireTextView", "=========== onMeasure ===================  calculate Position");
            this.calculatePositions();
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    private void calculatePositions() {
        Layout layout = textView.getLayout();
        CharSequence contentText = textView.getText();

        if (!(contentText instanceof Spanned)) {
            PLog.i("SquireTextView", "calculatePosition contentText is not spanned return");
            return;
        } else {
            Spanned spanned = (Spanned) contentText;
            ClickableSpan[] spans = spanned.getSpans(0, SafeCollections.length(text), ClickableSpan.class);
            if (spans != null && spans.length > 0) {
                PLog.i("SquireTextView", "calculatePosition setMovementMethod");
                // LinkMovementMethod is what lets taps reach ClickableSpans; it is set only when
                // at least one is present.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            SquireImageSpan[] squireSpans = spanned.getSpans(0, SafeCollections.length(text), SquireImageSpan.class);
            if (squireSpans != null && squireSpans.length != 0) {
                SquireImageSpan[] imageSpans = squireSpans;
                int spanCount = squireSpans.length;

                for (int index = 0; index < spanCount; ++index) {
                    SquireImageSpan span = imageSpans[index];
                    if (span != null) {
                        int start = spanned.getSpanStart(span);
                        PLog.i("SquireTextView", "calculatePosition SquireSpan start is " + start);
                        // The line holding the span's first character gives the overlay's top, and
                        // that character's x offset gives its left.
                        int lineForOffset = layout.getLineForOffset(start);
                        float horizontal = layout.getPrimaryHorizontal(start);
                        int lineTop = layout.getLineTop(lineForOffset);
                        PLog.i("SquireTextView", "calculatePosition SquireSpan lineForOffset is " + lineForOffset + ", horizontal is " + horizontal + ", lineTop is " + lineTop);
                        this.addImageView(span, (int) horizontal, lineTop);
                    }
                }

            } else {
                PLog.i("SquireTextView", "calculatePosition span is empty return");
            }
        }
    }

    private void addImageView(final SquireImageSpan span, int horizontal, int lineTop) {
        PLog.i("SquireTextView", "addImageView");
        ImageView imageView = new ImageView(this.getContext());
        imageView.setBackgroundColor(SafeFormatUtils.safeParseColor("#00000000"));
        // Width and height are converted from dp as in getSize, while the left margin is added as
        // raw pixels, matching the room getSize reserved.
        MarginLayoutParams layoutParams = new MarginLayoutParams(ScreenUtil.dip2px(span.getWidth()), ScreenUtil.dip2px(span.getHeight()));
        layoutParams.leftMargin = horizontal + span.getMarginLeft();
        layoutParams.topMargin = lineTop;
        // The overlay sits over the span's room, so the span's listener is attached to it as well.
        if (span.getListener() != null) {
            imageView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    span.getListener().onClick();
                }
            });
        }

        PLog.i("SquireTextView", "image span glide url is " + span.getUrl());
        GlideUtils.with(this.getContext()).load(span.getUrl()).build().into(imageView);
        this.addView(imageView, layoutParams);
    }

    public void setText(List<SquireEntity> items) {
        // A null or empty list builds null, which is passed on as the new text.
        this.setText(SquireTextBuilder.build(items));
    }


}
