package com.valdanor.deliver.message.viewbinder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message tab: its title (the layout's android:text) and an unread badge that hides at 0 and
 * shows "99+" above 99.
 */
public class TabItemView extends LinearLayout {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final TextView titleView;
    private final TextView badgeView;

    public TabItemView(Context context) {
        this(context, null);
    }

    public TabItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        if (attrs != null) {
            int textRes = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
            titleView.setText(textRes != 0 ? context.getString(textRes) : attrs.getAttributeValue(ANDROID_NS, "text"));
        }
        addView(titleView);
        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setBackgroundColor(0xFFE02E24);
        badgeView.setVisibility(View.GONE);
        addView(badgeView);
        setSelect(false);
    }

    public void setSelect(boolean select) {
        setSelected(select);
        titleView.setTextColor(select ? 0xFF222222 : 0xFF9C9C9C);
        titleView.setTypeface(null, select ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setBadgeCount(int count) {
        if (count <= 0) {
            badgeView.setVisibility(View.GONE);
            return;
        }
        badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
        badgeView.setVisibility(View.VISIBLE);
    }
}
