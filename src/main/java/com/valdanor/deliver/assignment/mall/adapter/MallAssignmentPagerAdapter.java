/*
 * Supplies the two pages of a ViewPager and reacts to a TabLayout's tab events. instantiateItem
 * asks getPageView for a view. On first use, getPageView builds a page component and caches both
 * the view and the component by position, so later calls for that position reuse the same view.
 * onTabSelected records the chosen index in selectedPosition, which refreshAll reads to find the
 * component to unregister. A method that calls PatchProxy returns PatchProxy's result and skips
 * its own body when that result is marked handled.
 */
package com.valdanor.deliver.assignment.mall.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.mall.component.MallAssignmentPageComponent;
import com.valdanor.deliver.assignment.mall.component.MallAssignmentTabComponent;
import com.valdanor.deliver.assignment.mall.component.MallPageCallback;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class MallAssignmentPagerAdapter extends PagerAdapter implements TabLayout.BaseOnTabSelectedListener {
    public static PatchInvoker patchRedirect;
    private Context context;
    /**
     * Both maps are keyed by page position and are filled together in getPageView under the same
     * key.
     */
    private Map<Integer, View> pageViews;
    private Map<Integer, MallPageCallback> presenters;
    private String[] titles;
    private int selectedPosition;

    public MallAssignmentPagerAdapter(Context context) {
        if (PatchProxy.invokeWithArgs(new Object[]{context}, this, patchRedirect, false, 360).handled)
            return;
        pageViews = new HashMap<>();
        presenters = new HashMap<>();
        // The array length fixes getCount at 2. getPageTitle indexes the array directly, so a
        // position outside 0..1 throws ArrayIndexOutOfBoundsException.
        titles = new String[]{"未完成", "已完成"};
        selectedPosition = 0;

        this.context = context;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key object, so identity comparison
        // matches a view to its key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PatchResult patchResult =
                PatchProxy.invokeWithArgs(new Object[]{container, Integer.valueOf(position)}, this, patchRedirect, false, 362);
        if (patchResult.handled)
            return patchResult.result;
        PLog.i("Mall.MallAssignmentPagerAdapter", "instantiateItem position: " + position);
        // Because getPageView caches, instantiating a position again returns the same View
        // instance.
        View pageView = getPageView(position);
        container.addView(pageView);
        return pageView;
    }

    private View getPageView(final int position) {
        PatchResult patchResult =
                PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(position)}, this, patchRedirect, false, 374);
        if (patchResult.handled)
            return (View) patchResult.result;
        View cachedView = SafeCollections.get(pageViews, Integer.valueOf(position));
        if (cachedView != null) {
            return cachedView;
        }
        MallPageCallback callback;
        // Position 0 gets a MallAssignmentPageComponent. Any other position, which with two titles
        // means only 1, gets a MallAssignmentTabComponent.
        if (position == 0) {
            callback = new MallAssignmentPageComponent();
        } else {
            callback = new MallAssignmentTabComponent();
        }
        View view = callback.createView(context);
        SafeCollections.put(pageViews, Integer.valueOf(position), view);
        SafeCollections.put(presenters, Integer.valueOf(position), callback);
        return view;
    }

    @Override
    public void onTabSelected(@NonNull TabLayout.Tab tab) {
        if (PatchProxy.invokeWithArgs(new Object[]{tab}, this, patchRedirect, false, 397).handled)
            return;
        selectedPosition = tab.getPosition();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (PatchProxy.invokeWithArgs(new Object[]{tab}, this, patchRedirect, false, 409).handled)
            return;
        PLog.i("Mall.MallAssignmentPagerAdapter", "onTabReselected");
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public void refreshAll() {
        // Acts only on the presenter stored under selectedPosition, and only if getPageView has
        // already created one there. With no stored presenters, the loop body never runs.
        if (PatchProxy.invoke(this, patchRedirect, false, 416).handled)
            return;
        for (int i = 0; i < SafeCollections.size(presenters); i++) {
            if (presenters.containsKey(selectedPosition)) {
                MallPageCallback presenter = SafeCollections.get(presenters, Integer.valueOf(selectedPosition));
                if (presenter != null) {
                    presenter.unregisterReceiver();
                }
            }
        }
    }
}
