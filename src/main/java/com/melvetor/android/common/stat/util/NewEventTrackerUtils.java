/*
 * Builds String-keyed parameter maps for event reporting and hands them to the tracking layer. The
 * getPageMap overloads create fresh maps, which the goods helpers fill further. goodsButtonTracker
 * sends its map through EventTrackSafetyUtils and returns it, trackEvent goes straight to the
 * EventTracker singleton, and with returns an EventTrackSafetyUtils builder.
 */
package com.melvetor.android.common.stat.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.melvetor.android.common.stat.EventStat;
import com.melvetor.android.common.stat.EventTracker;
import com.melvetor.android.common.stat.IEvent;
import com.google.gson.JsonElement;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.common.track.EventTrackSafetyUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * new埋点相关辅助函数
 *
 */
public class NewEventTrackerUtils {

    /**
     * 按 page_section 与 page_element 生成上报参数
     *
     * @param section 页面区块
     * @param element 页面元素
     * @return
     */
    @Deprecated
    public static Map<String, String> getPageMap(String section, String element){
        HashMap<String, String> pageMap = new HashMap<String, String>();

        // Empty or null section and element are left out, so if both are empty the result is an
        // empty map.
        if (!TextUtils.isEmpty(section)) {
            SafeCollections.put(pageMap, "page_section", section);
        }
        if (!TextUtils.isEmpty(element)) {
            SafeCollections.put(pageMap, "page_element", element);
        }
        return pageMap;
    }

    /**
     * 
     * @param page_el_sn
     * @return
     */
    @Deprecated
    public static Map<String, String> getPageMap(int page_el_sn) {
        // This resolves to the single-String overload, so the number is stored under page_el_sn;
        // for example, 99740 becomes "99740".
        return getPageMap(String.valueOf(page_el_sn));
    }

    /**
     * @return
     */
    @Deprecated
    public static Map<String, String> getPageMap(String el_sn) {
        HashMap<String, String> pageMap = new HashMap<String, String>();
        // String.valueOf on a null String yields the text "null", so a null el_sn is stored as
        // "null" rather than skipped.
        SafeCollections.put(pageMap, "page_el_sn", String.valueOf(el_sn));
        return pageMap;
    }

    /**
     * 品类页列表商品上报
     */
    @Deprecated
    public static Map<String, String> getIndexCategoryGoodsMap(String opt_id, String goods_id, String idx) {
        Map<String, String> pageMap = getPageMap(99740);
        SafeCollections.put(pageMap, "page_section", "opt_goods_list");
        SafeCollections.put(pageMap, "page_element", "goods");
        SafeCollections.put(pageMap, "opt_id", opt_id);
        SafeCollections.put(pageMap, "goods_id", goods_id);
        SafeCollections.put(pageMap, "idx", idx);
        return pageMap;
    }



    /**
     * 商品按钮上报
     */
    public static Map<String, String> goodsButtonTracker(Context context, String name,
                                                         EventStat.TrackEvent event, Map<String, String> data) {
        // Passes a null section, so only page_element is set, and only when name is non-empty.
        return goodsButtonTracker(context, name, null, event, data);
    }
    /**
     * 带自动上报的物品按钮上报
     * @param element
     * @param section
     * @param event
     * @param data
     * @return
     */
    public static Map<String, String> goodsButtonTracker(Context context, String element, String section,
                                                         EventStat.TrackEvent event, Map<String, String> data) {
        Map<String, String> ps = getPageMap(section, element);
        if (data != null) {
            // Caller data is merged after the section and element, so its keys override
            // page_section and page_element.
            ps.putAll(data);
        }
        EventTrackSafetyUtils.trackEvent(context, event, ps);
        // The returned map is the same one that was handed to trackEvent.
        return ps;
    }

    /**
     * 直接上报一个map
     *
     * @param context
     * @param eventId
     * @param unlimitedMap
     */
    public static final void trackEvent(Context context, IEvent eventId, Map<String, String> unlimitedMap) {
        EventTracker.getInstance().track(eventId,
                unlimitedMap);
    }


    /**
     * utc参数信息  可以为多个参数
     * @param data
     * @param tra_key
     * @param tra_value
     * @return
     */
    public static Map<String, String> appendTrans(Map<String, String> data, String tra_key, JsonElement tra_value) {
        // With null data a new map is created here, so callers must use the returned map.
        if (data == null) {
            data = new HashMap<String, String>();
        }
        if (tra_value == null || TextUtils.isEmpty(tra_key)) {
            return data;
        }
        // Gson's toString serializes to JSON, so a string primitive keeps its quote marks: the
        // string abc is stored with quotes around it, while the number 5 is stored as 5.
        String value = tra_value.toString();
        if (TextUtils.isEmpty(value)) {
            return data;
        }

        SafeCollections.put(data, tra_key, value);
        return data;
    }

    /**
     * 上报对象, 必须先调用后才能上报
     */
    public static EventTrackSafetyUtils.Builder with(Context context) {
        // Returns the EventTrackSafetyUtils builder bound to the context; the Fragment overload
        // does the same for a support Fragment.
        return EventTrackSafetyUtils.with(context);
    }

    public static EventTrackSafetyUtils.Builder with(Fragment fragment) {
        return EventTrackSafetyUtils.with(fragment);
    }
}
