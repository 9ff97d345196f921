/*
 * Holds one page's identity (type, url, id, title, hash, sn, route paths and mask flag) and
 * decides whether it matches a requested page. Fields are filled through the two setProperty
 * overloads, which are keyed by the KEY_ constants. The String overload calls notifyUpdate on one
 * branch of the sn case. equals and hashCode rest on page_hash alone. checkPageStrategy matches by
 * url path or page type, checkPageStrategyPath matches by route path list, and getTabIndex applies
 * the non-strict check to child pages stored per tab type.
 */
package com.valdanor.pinduoduo.entity;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PageStack {
    /**
     * Keys select the field setProperty writes: the String overload handles TYPE, ID, TITLE, URL
     * and SN, the int overload handles HASH and MASK, and neither handles ROUTE_PATH.
     */
    public static final int KEY_PAGE_TYPE = 0;
    public static final int KEY_PAGE_ID = 1;
    public static final int KEY_PAGE_TITLE = 2;
    public static final int KEY_PAGE_HASH = 3;
    public static final int KEY_PAGE_URL = 4;
    public static final int KEY_PAGE_ROUTE_PATH = 5;
    public static final int KEY_PAGE_SN = 6;
    public static final int KEY_PAGE_MASK = 7;

    private String activityName;
    public String page_type;
    public String page_url;
    public String page_id;
    public String page_title;
    public int page_hash;
    public long createTime;
    public long hideTime;

    /**
     * Reached from setProperty only when the sn branch decides to notify; passes this instance on
     * to com.valdanor.pinduoduo.h.a_2.
     */
    public void notifyUpdate() {
        com.valdanor.pinduoduo.h.a_2.a().a(this);
    }

    @Override
    public int hashCode() {
        return page_hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Only page_hash is compared, matching hashCode, so two pages with equal hash but
        // different urls or titles count as equal in sets and maps.
        return obj != null && obj instanceof PageStack && ((PageStack) obj).page_hash == this.page_hash;
    }

    /**
     * route path
     */
    private List<String> pathList;

    /**
     * Trace sn
     */
    private String pageSn;

    /**
     * tab page stack
     */
    private transient SparseArray<PageStack> tabs;

    public String mBusinessTag;

    /**
     * Keys not listed in the switch are ignored without error.
     */
    public void setProperty(int key, String value) {
        switch (key) {
            case KEY_PAGE_ID:
                page_id = value;
                break;
            case KEY_PAGE_SN:
                // Notification happens only for a non-null value where aop_defensor.e.a against
                // the current pageSn is false; pageSn is overwritten in both branches, including
                // with null.
                if (value != null && !com.valdanor.pinduoduo.aop_defensor.e.a(value, (Object) pageSn)) {
                    pageSn = value;
                    notifyUpdate();
                } else {
                    pageSn = value;
                }
                break;
            case KEY_PAGE_TITLE:
                page_title = value;
                break;
            case KEY_PAGE_URL:
                page_url = value;
                break;
            case KEY_PAGE_TYPE:
                page_type = value;
                break;
        }
    }

    public void setProperty(int key, int intValue) {
        switch (key) {
            case KEY_PAGE_HASH:
                page_hash = intValue;
                break;
            case KEY_PAGE_MASK:
                // Any value other than 1 clears the mask, so 0 and 2 both give false.
                pageMask = intValue == 1;
                break;
        }
    }

    public List<String> getPathList() {
        return pathList;
    }

    public void setPathList(List<String> pathList) {
        this.pathList = pathList;
    }

    public SparseArray<PageStack> getTabs() {
        return tabs;
    }

    public void setTabs(SparseArray<PageStack> tabs) {
        this.tabs = tabs;
    }

    /**
     * 先按 url 路径匹配; 非 strict 时再按 pageType 匹配
     */
    public boolean checkPageStrategy(String pageType, String url, boolean strict) {
        // With no type and an empty url there is nothing to compare, so this is false even in
        // non-strict mode.
        if (pageType == null && TextUtils.isEmpty(url))
            return false;

        // An incoming url that starts with '/' is passed through aop_defensor.d.a, while this
        // page's own path has one leading '/' removed by substring below.
        if (url != null && url.startsWith("/"))
            url = com.valdanor.pinduoduo.aop_defensor.d.a(url, 1);

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(this.page_url)) {
            try {
                // Only the path part of page_url is compared, so query and fragment are ignored;
                // page_url "goods.html?id=5" yields path "goods.html" and matches url
                // "goods.html". A parse failure is swallowed and falls through to the type check.
                Uri myUri = Uri.parse(this.page_url);
                String path = myUri.getPath();
                if (path != null && path.startsWith("/")) {
                    path = path.substring(1);
                }
                if (TextUtils.equals(path, url)) return true;
            } catch (Exception e) {
            }
        }
        // In strict mode only the url path can match. Otherwise page types are compared, and
        // TextUtils.equals treats two nulls as equal, so a null pageType matches a page whose
        // page_type is null.
        return !strict && TextUtils.equals(this.page_type, pageType);
    }

    /**
     * pageType 不为 null
     */
    public boolean checkPageStrategy(String pageType) {
        // Unlike the three-argument form, empty or null types on either side never match.
        return !TextUtils.isEmpty(pageType)
                && !TextUtils.isEmpty(page_type)
                && TextUtils.equals(pageType, page_type);
    }

    /**
     * @param path 路径
     */
    public boolean checkPageStrategyPath(String path) {
        // Delegates to the list form with a one-element list.
        return checkPageStrategyPath(Collections.singletonList(path));
    }

    /**
     * @param pathList 路径(列表)
     */
    public boolean checkPageStrategyPath(List<String> pathList) {

        // Returns true at the first pair where an entry of this page's pathList and an entry of
        // the argument satisfy aop_defensor.e.a. Empty entries of this page's list are skipped,
        // but entries of the argument are not filtered, and a null list on either side gives
        // false.
        if (this.pathList != null && pathList != null) {
            Iterator pageIterator = com.valdanor.pinduoduo.aop_defensor.e.b(this.pathList);
            while (pageIterator.hasNext()) {
                String pageUrl = (String) pageIterator.next();
                if (TextUtils.isEmpty(pageUrl)) continue;

                Iterator pathIterator = com.valdanor.pinduoduo.aop_defensor.e.b(pathList);
                while (pathIterator.hasNext()) {
                    if (com.valdanor.pinduoduo.aop_defensor.e.a(pageUrl, (Object) (String) pathIterator.next())) return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取底部 tab 的 index
     */
    public int getTabIndex(String pageType, String url) {
        // Both a missing tab map and no matching tab give 0, so a miss looks the same as a match
        // on the first tab.
        if (tabs == null || tabs.size() == 0) return 0;
        for (int i = 0, size = tabs.size(); i < size; i++) {
            PageStack page = tabs.valueAt(i);
            // The index is the position in the SparseArray, which is ordered by ascending key, not
            // the tabType key itself; tabs stored under keys 3 and 7 give indexes 0 and 1.
            if (page != null && page.checkPageStrategy(pageType, url, false)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Creates the map on first use, replaces any page already stored under the same tabType, and
     * returns the map held by this object.
     */
    public SparseArray<PageStack> putTab(int tabType, PageStack pageStack) {
        if (tabs == null) {
            tabs = new SparseArray<>();
        }
        tabs.put(tabType, pageStack);
        return tabs;
    }

    public String getPageType() {
        return page_type;
    }

    public String getPageId() {
        return page_id;
    }

    public String getPageTitle() {
        return page_title;
    }

    public int getPageHash() {
        return page_hash;
    }

    public String getPageUrl() {
        return page_url;
    }

    public String getPageSn() {
        return pageSn;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public String toString() {
        // Title, pathList, pageSn and tabs are printed only when present; tabs are printed through
        // SparseArray's toString, which includes each child page's toString.
        StringBuilder builder = new StringBuilder();
        builder.append("PageStack {");
        builder.append("activityName='" + activityName + "'");
        builder.append(", page_type='" + page_type + "'");
        builder.append(", page_url='" + page_url + "'");
        builder.append(", page_id='" + page_id + "'");
        builder.append(", page_hash=" + page_hash);
        if (!TextUtils.isEmpty(page_title)) {
            builder.append(", page_title='");
            builder.append(page_title);
            builder.append('\'');
        }
        if (pathList != null) {
            builder.append(", pathList=");
            builder.append(pathList);
        }
        if (!TextUtils.isEmpty(pageSn)) {
            builder.append(", pageSn='");
            builder.append(pageSn);
            builder.append('\'');
        }
        if (tabs != null) {
            builder.append(", tabs=");
            builder.append(tabs);
        }
        builder.append(", pageMask=");
        builder.append(pageMask);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Written only by setProperty with KEY_PAGE_MASK.
     */
    private boolean pageMask;

    public boolean isMask() {
        return pageMask;
    }

    public boolean finished;
}
