/*
 * Keeps text on one line by cutting it to the characters whose summed glyph widths fit inside the
 * measured width minus horizontal padding, with no ellipsis. setText makes the cut once a width is
 * known, and onMeasure makes it again when the width changes. getText returns the stored uncut
 * text, while getDisplayText returns what is on screen. A flag read once at class load decides
 * whether the uncut text is stored on every setText or only when a cut happens.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.startup.StartupAbHelper;

/**
 * 单行显示的TextView，按可用宽度截断文本（不显示省略号），getText 返回截断前的原始文本。
 */
public class SingleLineTextView extends TextView {

    private CharSequence originalText;
    /**
     * 上一次测量的宽度，宽度未变化时不需要重新截断
     */
    private int lastMeasuredWidth;

    private String lastDescription;

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(null);
    }

    public SingleLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine();
        setEllipsize(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mw = getMeasuredWidth();
        // Returning early when the width is unchanged avoids cutting the text again on every
        // layout pass; setText also records the current width, so the next measure at that width
        // does nothing.
        if (lastMeasuredWidth == mw) {
            return;
        }
        lastMeasuredWidth = mw;
        CharSequence text = getText();
        if (text == null) {
            text = "";
        }
        int maxLength = getFittingLength(text);
        if (maxLength != SafeCollections.safeLength(text)) {
            // getText returns the stored uncut text when there is one, so setting it again cuts
            // the full text to the new width rather than the already shortened display text.
            originalText = text;
            setText(originalText);
        }
    }

    /**
     * 返回在可用宽度内能显示的字符数
     */
    private int getFittingLength(CharSequence text) {
        int len = SafeCollections.safeLength(text);
        float[] widths = new float[len];
        TextPaint paint = getPaint();
        paint.getTextWidths(text, 0, len, widths);

        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int i;
        float w = 0;
        // Adds per-character widths until the running total reaches the available width, and the
        // index where it stops is the count that fits. Example: widths 10, 10, 10 with 25
        // available stop at i=2 when the total reaches 30, so two characters are kept. Because the
        // test is >=, a character that ends exactly at the edge is dropped too. If the total never
        // reaches the width, len is returned and nothing is cut.
        for (i = 0; i < len; i++) {
            w += SafeCollections.safeFloatAt(widths, i);
            if (w >= width) {
                break;
            }
        }

        return i;
    }

    /** 实验开关 */
    private static final boolean singleLineFixEnabled = StartupAbHelper.getAb("ab_ui_fix_single_line_6250", true);

    @Override
    public void setText(CharSequence text, BufferType type) {

        lastMeasuredWidth = getMeasuredWidth();

        // onMeasure 会截断文本，先把原始文案暂存起来，保证 getText 拿到的是原始文案
        if (singleLineFixEnabled) {
            originalText = text;
        }

        // 仅在文本变化时更新 contentDescription
        if (!TextUtils.isEmpty(text)) {
            String textString = text.toString();
            if (lastDescription == null) {
                lastDescription = textString;
                setContentDescription(text);
            } else if (!lastDescription.equals(textString)) {
                lastDescription = text.toString();
                setContentDescription(text);
            }
        }

        // Before the first measure lastMeasuredWidth is 0, so the text passes through whole and
        // onMeasure cuts it later.
        if (lastMeasuredWidth != 0 && text != null) {
            int maxLength = this.getFittingLength(text);
            if (maxLength != SafeCollections.safeLength(text)) {
                if (!singleLineFixEnabled) {
                    originalText = text;
                }
                text = SafeIndexUtils.safeSubSequence(text, 0, maxLength);
            }
        }
        super.setText(text, type);
    }

    @Override
    public CharSequence getText() {
        return originalText == null ? super.getText() : originalText;
    }

    /**
     * 返回的是截断后实际显示的Text，调用super方法获得
     *
     * @return text
     */
    public CharSequence getDisplayText() {
        return super.getText();
    }
}
