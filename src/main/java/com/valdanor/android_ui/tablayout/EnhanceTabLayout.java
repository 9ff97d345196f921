/*
 * Replaces TabLayout's built-in sliding indicator with per-tab styling applied to each tab's
 * custom view. The selected tab gets bold text, the selected text color and a visible colored
 * indicator view; the others get normal text, the unselected color and a hidden indicator. Colors
 * and sizes are read from XML attributes at construction, and a listener registered there restyles
 * tabs whenever the selection changes. setupWithViewPager links tabs and pager in both directions
 * through two listener classes that hold the layout only weakly: tab selection moves the pager,
 * and page selection scrolls the strip and restyles every tab through updateTabStyles.
 */
package com.valdanor.android_ui.tablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.app_base_ui.R;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.lang.ref.WeakReference;

public class EnhanceTabLayout extends TabLayout {
    /**
     * Pixel sizes converted from dp once, when the class is loaded, and shared by all instances.
     */
    protected static final int tabItemSpacing = ScreenUtil.dip2px(6.0f);
    protected static final int tabItemMinWidth = ScreenUtil.dip2px(14.0f);
    protected static final int tabIconSize = ScreenUtil.dip2px(18.0f);
    /**
     * Fallbacks used when the XML omits tabIndicatorHeight or tabIndicatorWidth.
     */
    private static final int defaultIndicatorHeight = ScreenUtil.dip2px(2.0f);
    private static final int defaultIndicatorWidth = ScreenUtil.dip2px(32.0f);
    private int indicatorWidth;
    private int tabTextSize;
    private int selectedIndicatorColor;
    private int selectedTextColor;
    private int unselectedTextColor;
    private int indicatorHeight;


    /**
     * Inflation constructor; it passes defStyleAttr 0, so the second attribute lookup in
     * initAttributes falls back to the Widget_Design_TabLayout style resource.
     */
    public EnhanceTabLayout(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }

    public EnhanceTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super, so the base TabLayout has already applied its own attributes,
        // including the tab text colors that initialize reads back.
        initialize(context, attrs, defStyleAttr);
    }


    /**
     * 初始化自定义属性
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Goes through the override below, so the base class gets height 0 and draws no indicator
        // of its own; indicatorHeight is set to 0 here and then replaced from the XML further
        // down.
        setSelectedTabIndicatorHeight(0);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EnhanceTabLayout);
        indicatorWidth = typedArray.getDimensionPixelSize(R.styleable.EnhanceTabLayout_tabIndicatorWidth, defaultIndicatorWidth);
        // The fallback 16 is taken as raw pixels, not dp, because getDimensionPixelSize returns
        // its default unconverted.
        tabTextSize = typedArray.getDimensionPixelSize(R.styleable.EnhanceTabLayout_tabTextSize, 16);
        typedArray.recycle();

        // Reads the standard TabLayout attributes a second time, so the indicator color and height
        // given for the base widget are kept for the custom indicator views.
        TypedArray tabLayoutTypedArray = context.obtainStyledAttributes(attrs, R.styleable.TabLayout, defStyleAttr, R.style.Widget_Design_TabLayout);
        selectedIndicatorColor = tabLayoutTypedArray.getColor(R.styleable.TabLayout_tabIndicatorColor, 0xffe02e24);
        indicatorHeight = tabLayoutTypedArray.getDimensionPixelSize(R.styleable.TabLayout_tabIndicatorHeight, defaultIndicatorHeight);
        tabLayoutTypedArray.recycle();
    }

    @Override
    public void setSelectedTabIndicatorColor(int color) {
        super.setSelectedTabIndicatorColor(color);
        // Kept locally because the style methods paint each tab's indicator view with this color.
        selectedIndicatorColor = color;
    }

    @Override
    public void setSelectedTabIndicatorHeight(int height) {
        // Always hands 0 to the base class, so a caller cannot bring back the built-in indicator;
        // the requested height is only recorded.
        super.setSelectedTabIndicatorHeight(0);
        indicatorHeight = height;
    }

    /**
     * 初始化自定义属性、tabItem选中时的回调
     */
    private void initialize(Context context, AttributeSet attrs, int defStyleAttr) {
        initAttributes(context, attrs, defStyleAttr);

        // Text colors come from the base class's tabTextColors, and if none were set both fields
        // keep their default of 0. With a state list, the selected-state color styles the active
        // tab and the plain state styles the rest, each with its own fallback constant.
        ColorStateList colorStateList = getTabTextColors();
        if (colorStateList != null) {
            selectedTextColor = colorStateList.getColorForState(TabLayout.SELECTED_STATE_SET, 0xffe02e24);
            unselectedTextColor = colorStateList.getColorForState(TabLayout.EMPTY_STATE_SET, 0xff151516);
        }

        addOnTabSelectedListener(new OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // getTabLayout is used because inside the anonymous listener this refers to the
                // listener, not the layout.
                selectTabStyle(tab, getTabLayout());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                unselectTabStyle(tab, getTabLayout());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * tabItem 选中时样式
     */
    public static void selectTabStyle(final TabLayout.Tab tab, EnhanceTabLayout enhanceTabLayout) {
        // A null tab, or a tab without a custom view, is left untouched. All styling lives in the
        // custom view's tab_item_text and tab_item_indicator children, and each of them is
        // optional.
        if (tab == null) {
            return;
        }
        // When the tab is already selected, select() only fires onTabReselected, which both
        // listeners in this class ignore, so calling this from onTabSelected does not recurse.
        tab.select();
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }

        TextView textView = customView.findViewById(R.id.tab_item_text);
        View indicatorView = customView.findViewById(R.id.tab_item_indicator);

        if (textView != null) {
            textView.getPaint().setFakeBoldText(true);
            textView.setTextColor(enhanceTabLayout.selectedTextColor);
        }
        if (indicatorView != null) {
            // The color is applied again on every selection, so a later
            // setSelectedTabIndicatorColor reaches each tab as it is selected.
            indicatorView.setBackgroundColor(enhanceTabLayout.selectedIndicatorColor);
            indicatorView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * tabItem未选中时样式
     */
    public static void unselectTabStyle(final TabLayout.Tab tab, EnhanceTabLayout enhanceTabLayout) {
        if (tab == null) {
            return;
        }
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }
        TextView textView = customView.findViewById(R.id.tab_item_text);
        View indicatorView = customView.findViewById(R.id.tab_item_indicator);

        if (textView != null) {
            textView.getPaint().setFakeBoldText(false);
            textView.setTextColor(enhanceTabLayout.unselectedTextColor);
        }
        if (indicatorView != null) {
            // INVISIBLE rather than GONE keeps the indicator's space, so the tab's height does not
            // change between states.
            indicatorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 更新tabItem 关联viewPager后样式
     */
    public static void updateTabStyles(int index, EnhanceTabLayout enhanceTabLayout) {
        // Restyles every tab against one index in a single pass; for example, index 2 of 4 makes
        // tab 2 selected and tabs 0, 1 and 3 unselected. The loop returns rather than continues on
        // a null tab or a missing custom view, so the tabs after that point keep their old style.
        for (int i = 0; i < enhanceTabLayout.getTabCount(); ++i) {
            final TabLayout.Tab tab = enhanceTabLayout.getTabAt(i);
            if (tab == null) {
                return;
            }

            View customView = tab.getCustomView();
            if (customView == null) {
                return;
            }

            TextView textView = customView.findViewById(R.id.tab_item_text);
            View indicatorView = customView.findViewById(R.id.tab_item_indicator);

            if (i == index) {
                // Selecting here also fires onTabSelected on the registered listeners, including
                // TabSelectionListener, which then asks the pager for the page it is already on.
                tab.select();
                if (textView != null) {
                    textView.getPaint().setFakeBoldText(true);
                    textView.setTextColor(enhanceTabLayout.selectedTextColor);
                }
                if (indicatorView != null) {
                    indicatorView.setBackgroundColor(enhanceTabLayout.selectedIndicatorColor);
                    indicatorView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.getPaint().setFakeBoldText(false);
                    textView.setTextColor(enhanceTabLayout.unselectedTextColor);
                }
                if (indicatorView != null) {
                    indicatorView.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    /**
     * tabItem 选中时事件监听
     */
    public static class TabSelectionListener implements OnTabSelectedListener {
        private final ViewPager viewPager;
        /**
         * Held weakly; once the layout has been collected, a selection still moves the pager but
         * styling is skipped.
         */
        private final WeakReference<EnhanceTabLayout> enhanceTabLayoutReference;

        public TabSelectionListener(ViewPager viewPager, EnhanceTabLayout enhanceTabLayout) {
            this.viewPager = viewPager;
            this.enhanceTabLayoutReference = new WeakReference<>(enhanceTabLayout);
        }

        @Override
        public void onTabSelected(Tab tab) {
            // The tab position is used directly as the pager's page index, and the pager moves
            // before the tab is styled.
            viewPager.setCurrentItem(tab.getPosition());
            EnhanceTabLayout enhanceTabLayout = enhanceTabLayoutReference.get();
            if (enhanceTabLayout != null) {
                selectTabStyle(tab, enhanceTabLayout);
            }
        }

        @Override
        public void onTabUnselected(Tab tab) {
            EnhanceTabLayout enhanceTabLayout = enhanceTabLayoutReference.get();
            if (enhanceTabLayout != null) {
                unselectTabStyle(tab, enhanceTabLayout);
            }
        }

        @Override
        public void onTabReselected(Tab tab) {
        }


    }


    @Override
    public void setupWithViewPager(final ViewPager viewPager) {
        // super is not called, so no tabs are created from the pager's adapter; tab positions must
        // already line up with page indexes.
        addOnTabSelectedListener(new TabSelectionListener(viewPager, this));

        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new TabPageChangeListener(this));
        }

    }

    public static class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        private final WeakReference<EnhanceTabLayout> tabLayoutReference;

        public TabPageChangeListener(EnhanceTabLayout tabSelectionText) {
            tabLayoutReference = new WeakReference<>(tabSelectionText);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            EnhanceTabLayout enhanceTabLayout = tabLayoutReference.get();
            if (enhanceTabLayout != null) {
                // Moves the strip to the page with no partial offset and updates the selected text
                // state, then restyles every tab, since a swipe does not go through tab selection
                // first.
                enhanceTabLayout.setScrollPosition(position, 0.0F, true);
                updateTabStyles(position, enhanceTabLayout);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }


    }

    /**
     * Lets the anonymous listener reach the enclosing layout without a qualified this.
     */
    public EnhanceTabLayout getTabLayout() {
        return this;
    }


}
