/*
 * Handles a JS bridge request to go back to an earlier page. It parses page_id from the JSON
 * content and looks that page up in the shared PageStackManager. If the page record is complete
 * and its activity is still alive, it finishes each live activity in the list the manager returns
 * for that page_id. Every failed check returns silently without calling the callback, and any
 * exception, including malformed JSON, is only logged.
 */
package com.valdanor.deliver.web.module;

import android.app.Activity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.foundation.basekit.entity.PageStackItem;
import com.valdanor.foundation.basekit.utils.PageStackManager;

import java.lang.ref.SoftReference;
import java.util.List;

import org.json.JSONObject;

/**
 * Description:H5页面销毁
 */

public class JSBridgeBackToPage implements JsContextAware {
    public static final String TAG = "Module_backToPage";

    /**
     * Set through setContext; backToPage only checks that it exists and holds an activity before
     * closing anything.
     */
    private JsBridgeContext mJsApiContext;

    @JsInterface
    public void backToPage(String content, JsApiResponseCallback callback) {
        PLog.i(TAG, "" + content);
        try {
            JSONObject jsonObject = new JSONObject(content);
            // optString gives a non-null string even when page_id is missing, so the lookup below
            // never receives null from here.
            String pageId = jsonObject.optString("page_id");

            PageStackItem pageStackItem = PageStackManager.getInstance().findItemByPageId(pageId);
            Logger.info("Module_backToPage", "pageStackItem, url:" + ((pageStackItem == null || pageStackItem.pageInfo == null) ? "" : pageStackItem.pageInfo.page_url + ", id:" + pageStackItem.pageInfo.page_id));
            if (pageStackItem == null) {
                return;
            }
            // The target page counts only if it has both an id and a url and its soft activity
            // reference still resolves; otherwise nothing is closed.
            if (pageStackItem.pageInfo == null || TextUtils.isEmpty(pageStackItem.pageInfo.page_id) || TextUtils.isEmpty(pageStackItem.pageInfo.page_url)
                    || pageStackItem.activity == null || pageStackItem.activity.get() == null) {
                return;
            }

            if (mJsApiContext == null || mJsApiContext.activity == null) {
                return;
            }

            // Looked up again with the raw page_id from the request, not with the id stored in the
            // found item.
            List<SoftReference<Activity>> activityList = PageStackManager.getInstance().getActivitiesAbovePage(jsonObject.optString("page_id"));
            if (activityList == null) {
                Logger.info("Module_backToPage", "activities url is null");
                return;
            }
            // Soft references can be cleared by the garbage collector, so null entries and cleared
            // references are skipped rather than finished.
            for (SoftReference<Activity> activityRef : activityList) {
                if (activityRef == null) {
                    continue;
                }
                Activity reactActivity = activityRef.get();
                if (reactActivity == null) {
                    continue;
                }
                // 逐个finish对应的activity
                reactActivity.finish();
            }
        } catch (Exception e) {
            Logger.info(TAG, e);
        }
    }

    @Override
    public void setContext(JsBridgeContext jsApiContext) {
        mJsApiContext = jsApiContext;
    }
}
