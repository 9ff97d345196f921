/*
 * Turns a list of SquireEntity items into one spannable CharSequence. build appends each valid
 * item's text in list order and, right after each append, calls applySpan, which picks spans by
 * the item's type and covers exactly the text just appended. Type 0 gets colour, background, size
 * and click spans, type 1 gets an image span over its text, and any other type keeps plain text.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Iterator;
import java.util.List;

public class SquireTextBuilder {

    /**
     * A null or empty list returns null rather than empty text; null items and items with empty
     * text are skipped and add nothing.
     */
    public static CharSequence build(List<SquireEntity> items) {
        if (items != null && !items.isEmpty()) {
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
            Iterator iterator = SafeCollections.iterator(items);

            while (iterator.hasNext()) {
                SquireEntity item = (SquireEntity) iterator.next();
                if (item != null && !TextUtils.isEmpty(item.getText())) {
                    String text = item.getText();
                    spanBuilder.append(text);
                    applySpan(spanBuilder, item);
                } else {
                    PLog.i("SquireTextBuilder", "translate squire entity is not valid ");
                }
            }

            return spanBuilder;
        } else {
            PLog.i("SquireTextBuilder", "translate entities is empty return null");
            return null;
        }
    }

    /**
     * Each range runs from the builder length minus the item's text length to the end: after "ab",
     * appending "cde" gives 2 to 5, so this only works straight after the append. A zero colour or
     * size counts as unset, so colour value 0 can never be applied.
     */
    private static void applyStyles(SpannableStringBuilder builder, SquireEntity item) {
        String text = item.getText();
        if (item.getFontColor() != 0) {
            builder.setSpan(new ForegroundColorSpan(item.getFontColor()), builder.length() - SafeCollections.stringLength(text), builder.length(), 33);
        }

        if (item.getBgColor() != 0) {
            builder.setSpan(new BackgroundColorSpan(item.getBgColor()), builder.length() - SafeCollections.stringLength(text), builder.length(), 33);
        }

        if (item.getFontSize() != 0) {
            builder.setSpan(new AbsoluteSizeSpan(item.getFontSize()), builder.length() - SafeCollections.stringLength(text), builder.length(), 33);
        }

        if (item.listener != null) {
            builder.setSpan(new SquireClickSpan(item.getPressColor(), item.listener), builder.length() - SafeCollections.stringLength(text), builder.length(), 33);
        }

    }


    private static void applySpan(SpannableStringBuilder builder, SquireEntity item) {
        String text = item.getText();
        switch (item.getType()) {
            case 0:
                applyStyles(builder, item);
                break;
            case 1:
                builder.setSpan(new SquireImageSpan(item), builder.length() - SafeCollections.stringLength(text), builder.length(), 33);
                break;
            default:
                PLog.i("SquireTextBuilder", "processSpan type is not valid type is " + item.getType());
        }

    }

}
