/*
 * Renders glyph characters from a bundled icon font and tags views with a description built from
 * the text. Each instance applies one Typeface. That Typeface is loaded from the
 * iconfont/iconfont.ttf asset on first construction and then shared through a static field. Text
 * changes go through setText, which hands off to applyText so that TextView stores the text. Along
 * each path, the text escaped by toUnicodeEscape is passed to IconContentDescriber together with a
 * view.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.c.IconContentDescriber;

public class IconView extends TextView {
    /**
     * Shared by all instances, so the asset is read at most once per process while loading
     * succeeds. A failed load leaves it null, and the next constructor tries again.
     */
    private static Typeface fontTypeface;

    private boolean typefaceLoaded = false;

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeface(context);
    }

    /**
     * Load failures are caught and logged rather than thrown, so the view still builds with the
     * default typeface. The description is set in either case, from whatever text the attributes
     * supplied.
     */
    private void initTypeface(Context context) {
        try {
            if (fontTypeface == null) {
                fontTypeface = Typeface.createFromAsset(context.getAssets(),
                        "iconfont/iconfont.ttf");
            }
            if (fontTypeface != null) {
                setTypeface(fontTypeface);
                typefaceLoaded = true;
            } else {
                Logger.error("IconView", "create empty");
            }
        } catch (Exception e) {
            Logger.error("IconView", "init error=" + SafeCollections.getMessage(e));
        }
        IconContentDescriber.setIconDescription(toUnicodeEscape(getText().toString()), this);

    }

    /**
     * 将每个字符转为Unicode Escape形式
     */
    public String toUnicodeEscape(String ss) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < SafeCollections.length(ss); i++) {
            buf.append("\\u" + Integer.toHexString(ss.charAt(i)));
        }
        return buf.toString();

    }

    /**
     * 提供原文text
     *
     * @return CharSequence
     */
    public CharSequence getViewText() {
        return super.getText();
    }

    public void applyText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (text != null) {

            IconContentDescriber.setIconDescription(toUnicodeEscape(text.toString()), getRootView());
        }
    }

    public float getViewTextSize() {
        return super.getTextSize();
    }

    public int getViewCurrentTextColor() {
        return super.getCurrentTextColor();
    }

    public Context getViewContext() {
        return super.getContext();
    }

    public boolean getViewIncludeFontPadding() {
        // getIncludeFontPadding exists from API 16 on; older releases report true, which is
        // TextView's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return getIncludeFontPadding();
        } else {
            return true;
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Tags the root view with the escaped text, then applyText stores the text through
        // TextView and tags the root view again. A null text only reaches TextView.
        if (text != null) {
            IconContentDescriber.setIconDescription(toUnicodeEscape(text.toString()), getRootView());

        }
        applyText(text, type);
    }
}
