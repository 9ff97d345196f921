package com.valdanor.pinduoduo.deliver.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable row of text tabs with an indicator line under the selected one. Tabs declared in
 * XML as TabItem children are added in order. Listeners learn whether a selection came from a
 * tap (triggerChanged) and whether it moved to another tab (changed).
 */
public class TabLayout extends HorizontalScrollView {

    public static final int GRAVITY_FILL = 0;
    public static final int GRAVITY_CENTER = 1;

    private static final Pools.Pool<Tab> tabPool = new Pools.SynchronizedPool<>(16);

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final TabStrip strip;
    private Tab selectedTab;
    private ColorStateList tabTextColors;
    private int tabGravity = GRAVITY_FILL;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ThemeChecker.checkThemeAttrs(context);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        super.addView(strip, 0, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child, -1, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof TabItem) {
            TabItem item = (TabItem) child;
            Tab tab = newTab().setText(item.text);
            addTab(tab);
        } else {
            super.addView(child, index, params);
        }
    }

    public Tab newTab() {
        Tab tab = tabPool.acquire();
        if (tab == null) {
            tab = new Tab();
        }
        tab.parent = this;
        tab.view = new TextView(getContext());
        tab.view.setGravity(Gravity.CENTER);
        tab.view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (tabTextColors != null) {
            tab.view.setTextColor(tabTextColors);
        }
        final Tab clicked = tab;
        tab.view.setOnClickListener(v -> selectTab(clicked, true));
        return tab;
    }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view, newTabParams());
        if (selectedTab == null) {
            selectTab(tab, false);
        }
    }

    public void removeTabAt(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        Tab removed = tabs.remove(position);
        strip.removeViewAt(position);
        for (int i = position; i < tabs.size(); i++) {
            tabs.get(i).position = i;
        }
        boolean wasSelected = removed == selectedTab;
        removed.reset();
        tabPool.release(removed);
        if (wasSelected) {
            selectedTab = null;
            if (!tabs.isEmpty()) {
                selectTab(tabs.get(Math.max(0, position - 1)), false);
            }
        } else if (selectedTab != null) {
            strip.fromPosition = strip.toPosition = selectedTab.position;
        }
        strip.invalidate();
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getTabAt(int position) {
        return position < 0 || position >= tabs.size() ? null : tabs.get(position);
    }

    public int getSelectedTabPosition() {
        return selectedTab == null ? -1 : selectedTab.position;
    }

    public void selectTab(Tab tab) {
        selectTab(tab, false);
    }

    private void selectTab(Tab tab, boolean triggerChanged) {
        if (tab == null || tab.parent != this) {
            return;
        }
        Tab previous = selectedTab;
        if (previous == tab) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onTabReselected(tab);
            }
            return;
        }
        selectedTab = tab;
        for (Tab t : tabs) {
            t.view.setSelected(t == tab);
        }
        strip.animateTo(tab.position);
        if (previous != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onTabUnselected(previous);
            }
        }
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onTabSelected(tab, triggerChanged, true);
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Text colors of unselected and selected tabs. */
    public void setTabTextColors(int normalColor, int selectedColor) {
        tabTextColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{selectedColor, normalColor});
        for (Tab tab : tabs) {
            tab.view.setTextColor(tabTextColors);
        }
    }

    /** The indicator spans the tab's text rather than the whole tab. */
    public void setIndicatorWidthWrapContent(boolean wrapContent) {
        strip.wrapContent = wrapContent;
        strip.invalidate();
    }

    /** GRAVITY_FILL shares the width among the tabs; GRAVITY_CENTER keeps them at their size. */
    public void setTabGravity(int gravity) {
        tabGravity = gravity;
        for (Tab tab : tabs) {
            tab.view.setLayoutParams(newTabParams());
        }
    }

    public void setSelectedTabIndicatorHeight(int height) {
        strip.indicatorHeight = height;
        strip.invalidate();
    }

    private LinearLayout.LayoutParams newTabParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (tabGravity == GRAVITY_FILL) {
            params.width = 0;
            params.weight = 1;
        }
        return params;
    }

    public interface OnTabSelectedListener {
        default void onTabSelected(Tab tab) {
        }

        /**
         * @param triggerChanged the user tapped the tab
         * @param changed        the selection moved to another tab
         */
        default void onTabSelected(Tab tab, boolean triggerChanged, boolean changed) {
            onTabSelected(tab);
        }

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static final class Tab {
        private TabLayout parent;
        private TextView view;
        private Object tag;
        private int position = -1;

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public Tab setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            if (parent != null) {
                parent.selectTab(this, false);
            }
        }

        void reset() {
            parent = null;
            view = null;
            tag = null;
            position = -1;
        }
    }

    /** Holds the tab views and draws the indicator under the selected one. */
    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int indicatorHeight;
        boolean wrapContent;
        private int fromPosition = -1;
        private int toPosition = -1;
        private float fraction = 1f;
        private ValueAnimator animator;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorHeight = Math.round(2 * getResources().getDisplayMetrics().density);
        }

        void animateTo(int position) {
            if (animator != null) {
                animator.cancel();
            }
            fromPosition = toPosition < 0 ? position : toPosition;
            toPosition = position;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(AnimationHelper.interpolator);
            animator.setDuration(200);
            animator.addUpdateListener(a -> {
                fraction = (float) a.getAnimatedValue();
                invalidate();
            });
            fraction = 0f;
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View to = toPosition >= 0 && toPosition < getChildCount() ? getChildAt(toPosition) : null;
            if (to == null || selectedTab == null) {
                return;
            }
            View from = fromPosition >= 0 && fromPosition < getChildCount() ? getChildAt(fromPosition) : to;
            int left = AnimationHelper.lerp(indicatorLeft(from), indicatorLeft(to), fraction);
            int right = AnimationHelper.lerp(indicatorRight(from), indicatorRight(to), fraction);
            if (selectedTab.view != null) {
                paint.setColor(selectedTab.view.getCurrentTextColor());
            }
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
        }

        private int indicatorLeft(View tab) {
            return wrapContent ? tab.getLeft() + (tab.getWidth() - textWidth(tab)) / 2 : tab.getLeft();
        }

        private int indicatorRight(View tab) {
            return wrapContent ? indicatorLeft(tab) + textWidth(tab) : tab.getRight();
        }

        private int textWidth(View tab) {
            if (tab instanceof TextView) {
                TextView text = (TextView) tab;
                return Math.min(tab.getWidth(), Math.round(text.getPaint().measureText(String.valueOf(text.getText()))));
            }
            return tab.getWidth();
        }
    }
}
