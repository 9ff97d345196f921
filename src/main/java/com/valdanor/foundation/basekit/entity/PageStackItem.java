/*
 * Pairs a page's URL and id with a soft reference to its Activity, so the Activity can still be
 * reclaimed; activity.get() may return null.
 */
package com.valdanor.foundation.basekit.entity;

import android.app.Activity;

import java.lang.ref.SoftReference;

public class PageStackItem {
    public PageInfo pageInfo;
    public SoftReference<Activity> activity;

    public static class PageInfo {
        public String page_url;
        public String page_id;
    }


}
