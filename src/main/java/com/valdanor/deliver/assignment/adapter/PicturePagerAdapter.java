/*
 * Feeds picture urls to a ViewPager, building one PicturePage per position the first time it is
 * asked for and caching it by position in a map. instantiateItem returns the page's root view as
 * the key object, which is why isViewFromObject compares the two by identity.
 */
package com.valdanor.deliver.assignment.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicturePagerAdapter extends PagerAdapter {
    private List<String> urls;
    private Context context;
    private Map<Integer, PicturePage> pageViews;
    public PicturePagerAdapter(@NonNull Context context) {
        urls = new ArrayList<>();
        pageViews = new HashMap<>();
        this.context = context;
    }

    /**
     * Keeps the caller's list itself; getCount reads it on each call.
     */
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return SafeCollections.size(urls);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PLog.i("PicturePagerAdapter", "instantiateItem position: " + position);
        // A cached page that has a view is returned without being added to the container again,
        // since destroyItem never removes it. For example, the page at position 1 is created once
        // and reused on every later swipe back to it.
        if (SafeCollections.getValue(pageViews, position) != null) {
            PicturePage page = SafeCollections.getValue(pageViews, position);
            if (page != null && page.getView() != null) {
                return page.getView();
            }
        }
        PicturePage picturePage = new PicturePage();
        View view = picturePage.createView(context, SafeCollections.get(urls, position));
        SafeCollections.putValue(pageViews, position, picturePage);
        container.addView(view);
        return view;
    }

    // Pages stay cached in pageViews, so their views are kept in the container.
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        return;
    }
}
