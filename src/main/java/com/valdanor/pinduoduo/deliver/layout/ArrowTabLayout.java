/*
 * A FrameLayout that inflates a tab bar, a drop-down list panel, a clickable popup area and an
 * arrow icon; tapping the popup area slides the list container in or out. The arrow is turned to
 * 180 while the panel is open and back to 0 when it closes. A bound ArrowTabAdapter hears every
 * tab selection through onPositionSelected. It reports list picks back through a
 * TabChangeCallback, which hides the panel and then posts the matching tab selection to the main
 * handler. Panel visibility changes are passed on to weakly held VisibilityListeners.
 */
package com.valdanor.pinduoduo.deliver.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.widget.IconView;
import com.valdanor.pinduoduo.basekit.util.ObjectUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.widget.InnerListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 包含指示三角形的TabLayout, 可以查看Tab详情，提供列表点击选择Tab选项
 */

public class ArrowTabLayout extends FrameLayout implements View.OnClickListener {
    private TabLayout tabLayout;
    private ArrowTabAdapter adapter;
    private View listContainer;
    private View maskView;
    private IconView arrowIcon;
    private InnerListView innerListView;
    private View popupArea;
    /**
     * Held through WeakReference so being on this list does not keep a listener alive; dispatch
     * skips entries whose listener has been collected.
     */
    private List<WeakReference<VisibilityListener>> listeners = new ArrayList<>();

    /**
     * These dp sizes are converted to pixels once, when the class loads.
     */
    private static final int SPACING_2DP =ScreenUtil.dip2px(2.f);
    private static final int SPACING_6DP = ScreenUtil.dip2px(6.f);
    private static final int SPACING_10DP =ScreenUtil.dip2px(10.f);
    private static final int SPACING_14DP = ScreenUtil.dip2px(14.f);
    private static final int SPACING_18DP = ScreenUtil.dip2px(18.f);
    private static final int SPACING_40DP =ScreenUtil.dip2px(40.f);
    private static final int SPACING_60DP = ScreenUtil.dip2px(60.f);

    /**
     * Each animation is loaded once and reused for every show or hide. showPanel and hidePanel put
     * a new AnimationListener on it each time they run.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    public ArrowTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Overrides any padding set through attributes, so the inflated content starts at the
        // frame's edges.
        setPadding(0, 0, 0, 0);

        initViews(context);
        initAnimations(context);
    }

    private void initAnimations(Context context) {
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.app_base_slide_in_from_top);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.app_base_slide_out_to_top);
    }

    private void initViews(Context context) {
        // With this view as the root, the inflated children are attached directly to this layout
        // and the returned view is this layout itself.
        View layout = LayoutInflater.from(context).inflate(R.layout.app_base_arrow_tablayout, ArrowTabLayout.this);
        listContainer = layout.findViewById(R.id.arrow_tab_list_container);
        innerListView = (InnerListView) listContainer.findViewById(R.id.arrow_tab_list);

        tabLayout = (TabLayout) layout.findViewById(R.id.arrow_tab_layout);
        tabLayout.setIndicatorWidthWrapContent(true);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab, boolean triggerChanged, boolean changed) {
                // A null tab is ignored. The position is passed on only once an adapter has been
                // bound through setInnerListViewAdapter; selections made before that are not
                // forwarded.
                if (ObjectUtils.isNull(tab)) {
                    return;
                }

                if (adapter != null) {
                    adapter.onPositionSelected(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        popupArea = layout.findViewById(R.id.arrow_tab_popup_area);
        // The popup area is the only view given this click listener; onClick still checks its id.
        popupArea.setOnClickListener(this);
        arrowIcon = (IconView) layout.findViewById(R.id.arrow_tab_icon);
        maskView = layout.findViewById(R.id.arrow_tab_mask);
    }

    @Override
    public void onClick(View v) {
        // The click toggles the panel: it closes an open panel and opens a closed one, but only
        // opens it when the list container was found in the layout.
        if (R.id.arrow_tab_popup_area == v.getId()) {
            if (isPanelVisible()) {
                hidePanel();
            } else  if (listContainer != null) {
                showPanel();
            }
        }
    }

    /**
     * Only a VISIBLE container counts as open. hidePanel and showPanel use this to ignore calls
     * that would not change the state.
     */
    private boolean isPanelVisible() {
        return listContainer != null && listContainer.getVisibility() == VISIBLE;
    }

    public int getTabSelectedPosition() {
        // Falls back to 0 if the tab layout was not found.
        return tabLayout == null ? 0 : tabLayout.getSelectedTabPosition();
    }

    public void setInnerListViewAdapter(ListAdapter adapter) {
        // Any ListAdapter that does not also implement ArrowTabAdapter is rejected, and so is
        // null, because instanceof is false for null.
        if (!(adapter instanceof ArrowTabAdapter)) {
            throw new ClassCastException("Can only bind InnerListAdapter to ArrowTabLayout's InnerListView");
        }

        this.adapter = (ArrowTabAdapter) adapter;

        if (innerListView != null) {
            innerListView.setAdapter(adapter);
        }

        // Each list pick reported through this callback closes the panel first and then selects
        // the tab at that position.
        this.adapter.setTabChangeCallback(position -> scheduleTabSelect(position));
    }

    private void scheduleTabSelect(final int position) {
        // The panel starts hiding at once. The tab selection is posted to the main handler, so it
        // runs as a later message on the main thread rather than inside the caller.
        hidePanel();
        ThreadPool.getInstance()
                .getMainHandler(ThreadBiz.PddUI)
                .post("ArrowTabLayout#setInnerListViewAdapter", () -> selectTab(position));
    }

    private void selectTab(final int position) {
        if (tabLayout != null) {
            tabLayout.selectTab(tabLayout.getTabAt(position));
        }
    }

    public void setIconArrowVisibility(int visibility) {
        if (arrowIcon != null) {
            arrowIcon.setVisibility(visibility);
        }
    }

    public void setPopupAreaVisibility(int visibility) {
        if (popupArea != null) {
            SafeCollections.setVisibility(popupArea, visibility);
        }
    }

    /**
     * Selects through Tab.select() and does nothing when no tab exists at the position. Unlike
     * scheduleTabSelect, it neither hides the panel nor posts.
     */
    public void setTabBarSelected(int position) {
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                tab.select();
            }
        }
    }

    /**
     * Returns at once if the panel is already hidden. The container slides out, is set to GONE
     * only when the animation ends, and listeners hear GONE at that point. The arrow is reset
     * straight away, not when the animation ends.
     */
    public void hidePanel() {
        if (!isPanelVisible()) return;

        if (listContainer != null) {
            listContainer.startAnimation(hideAnimation);
        }

        if (hideAnimation != null) {
            // The shared hideAnimation gets a fresh listener on each call, which replaces the one
            // set before.
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listContainer != null) {
                        SafeCollections.setVisibility(listContainer, View.GONE);
                    }

                    dispatchPanelVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        if (arrowIcon != null) {
            arrowIcon.setRotation(0);
        }
    }

    private void dispatchPanelVisibility(int visibility) {
        // Each WeakReference is dereferenced as it is reached; collected listeners are skipped
        // without being removed.
        Iterator iterator = SafeCollections.iterator(listeners);
        while (iterator.hasNext()) {
            VisibilityListener listener = (VisibilityListener) ((WeakReference) iterator.next()).get();
            if (listener != null) {
                listener.onVisibilityChanged(visibility);
            }
        }
    }

    public void showPanel() {
        // Listeners hear VISIBLE before the slide-in starts, while hidePanel reports GONE only
        // after its animation ends.
        if (isPanelVisible()) return;

        dispatchPanelVisibility(VISIBLE);

        if (showAnimation != null) {
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listContainer != null) {
                        // The container is set VISIBLE again when the animation ends; it was
                        // already made visible before the animation started.
                        SafeCollections.setVisibility(listContainer, View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        if (listContainer != null) {
            // The container has to be visible before startAnimation, because a view that is not
            // drawn would not show the slide-in.
            SafeCollections.setVisibility(listContainer,View.VISIBLE);
            listContainer.startAnimation(showAnimation);
        }

        if (arrowIcon != null) {
            // The arrow is turned around while the panel is open; hidePanel turns it back to 0.
            arrowIcon.setRotation(180);
        }
    }

    /**
     * Tab栏和列表栏显示切换的监听
     */
    public interface VisibilityListener {
        /**
         * Receives View.VISIBLE from showPanel or View.GONE from hidePanel.
         */
        void onVisibilityChanged(int visibility);
    }

    public interface ArrowTabAdapter {
        /**
         * Called with the tab's position each time the tab layout reports a non-null selected tab.
         */
        void onPositionSelected(int position);

        /**
         * Called once per setInnerListViewAdapter call. The adapter calls the callback with a
         * position to switch tabs.
         */
        void setTabChangeCallback(TabChangeCallback callback);
    }

    public interface TabChangeCallback {
        /**
         * The index is used as a tab position: the panel hides and the tab at that index is
         * selected on the main thread.
         */
        void onTabChanged(int index);
    }
}
