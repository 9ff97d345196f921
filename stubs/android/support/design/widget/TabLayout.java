// Stand-in for the support design library's TabLayout, which no registry serves. A horizontal strip
// of tabs with a selection indicator, kept in step with a ViewPager; only the members the app calls.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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

public class TabLayout extends HorizontalScrollView {
    private static final int DEFAULT_TEXT_COLOR = 0xFF151516;
    private static final int DEFAULT_SELECTED_TEXT_COLOR = 0xFFE02E24;

    private final LinearLayout strip;
    private final List<Tab> tabs = new ArrayList<>();
    private final List<BaseOnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private ColorStateList tabTextColors;
    private int indicatorHeight;
    private Tab selectedTab;
    private ViewPager viewPager;
    private DataSetObserver adapterObserver;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setWillNotDraw(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        super.addView(strip, 0, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(DEFAULT_SELECTED_TEXT_COLOR);
        indicatorHeight = dp(2);
        tabTextColors = new ColorStateList(new int[][]{SELECTED_STATE_SET, EMPTY_STATE_SET},
                new int[]{DEFAULT_SELECTED_TEXT_COLOR, DEFAULT_TEXT_COLOR});
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        if (selectedTab == null) {
            selectTab(tab);
        }
    }

    public void removeAllTabs() {
        tabs.clear();
        strip.removeAllViews();
        selectedTab = null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    public void addOnTabSelectedListener(BaseOnTabSelectedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public ColorStateList getTabTextColors() {
        return tabTextColors;
    }

    public void setSelectedTabIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setSelectedTabIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    /**
     * Moves the indicator to the given tab (the offset toward the next one is not drawn) and
     * scrolls the strip so that tab is in view; updateSelectedText also marks it selected.
     */
    public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText) {
        Tab tab = getTabAt(position);
        if (tab == null) {
            return;
        }
        if (updateSelectedText) {
            for (Tab each : tabs) {
                each.view.setSelected(each == tab);
            }
        }
        smoothScrollTo(Math.max(0, tab.view.getLeft() - (getWidth() - tab.view.getWidth()) / 2), 0);
        invalidate();
    }

    void selectTab(Tab tab) {
        Tab previous = selectedTab;
        if (previous == tab) {
            if (tab != null) {
                for (BaseOnTabSelectedListener listener : new ArrayList<>(listeners)) {
                    listener.onTabReselected(tab);
                }
            }
            return;
        }
        selectedTab = tab;
        for (Tab each : tabs) {
            each.view.setSelected(each == tab);
        }
        if (tab != null) {
            setScrollPosition(tab.position, 0f, true);
        }
        for (BaseOnTabSelectedListener listener : new ArrayList<>(listeners)) {
            if (previous != null) {
                listener.onTabUnselected(previous);
            }
            if (tab != null) {
                listener.onTabSelected(tab);
            }
        }
    }

    /**
     * One tab per page, titled by the adapter; picking a tab turns the pager and turning the pager
     * picks the tab.
     */
    public void setupWithViewPager(final ViewPager pager) {
        if (viewPager != null && viewPager.getAdapter() != null && adapterObserver != null) {
            viewPager.getAdapter().unregisterDataSetObserver(adapterObserver);
        }
        viewPager = pager;
        removeAllTabs();
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (viewPager == pager) {
                    selectTab(getTabAt(position));
                }
            }
        });
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                if (viewPager == pager && pager.getCurrentItem() != tab.getPosition()) {
                    pager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            adapterObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    populateFromAdapter(pager);
                }
            };
            adapter.registerDataSetObserver(adapterObserver);
        }
        populateFromAdapter(pager);
    }

    private void populateFromAdapter(ViewPager pager) {
        removeAllTabs();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Tab tab = newTab();
            tab.setText(adapter.getPageTitle(i));
            addTab(tab);
        }
        selectTab(getTabAt(pager.getCurrentItem()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selectedTab != null && indicatorHeight > 0) {
            View view = selectedTab.view;
            canvas.drawRect(view.getLeft(), getHeight() - indicatorHeight, view.getRight(), getHeight(),
                    indicatorPaint);
        }
    }

    public static class Tab {
        private final TabLayout parent;
        private final FrameView view;
        private int position = -1;

        Tab(TabLayout parent) {
            this.parent = parent;
            this.view = new FrameView(parent.getContext(), this);
        }

        public int getPosition() {
            return position;
        }

        public Tab setText(CharSequence text) {
            view.textView.setText(text);
            return this;
        }

        /**
         * The view shown in place of the tab's text: none, as the app sets no custom tab views.
         */
        public View getCustomView() {
            return null;
        }

        public void select() {
            parent.selectTab(this);
        }
    }

    private static class FrameView extends LinearLayout {
        final TextView textView;

        FrameView(Context context, final Tab tab) {
            super(context);
            setGravity(Gravity.CENTER);
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(tab.parent.tabTextColors);
            addView(textView);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tab.select();
                }
            });
        }
    }

    public interface BaseOnTabSelectedListener<T extends Tab> {
        void onTabSelected(T tab);

        void onTabUnselected(T tab);

        void onTabReselected(T tab);
    }

    public interface OnTabSelectedListener extends BaseOnTabSelectedListener<Tab> {
    }
}
