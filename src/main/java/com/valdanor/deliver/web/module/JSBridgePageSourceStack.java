/*
 * Answers a JS bridge query with the current page stack. It copies the PageInfo of each usable
 * entry from PageStackManager, wraps the list in JsApiPageSourceStack and returns it through the
 * callback as a success response with code 0. If anything throws, the exception is only logged and
 * the callback is not called, so the page gets no response.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.foundation.basekit.entity.PageStackItem;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.foundation.basekit.utils.PageStackManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:获取H5页面的Hybrid堆栈来源
 */

public class JSBridgePageSourceStack implements JsContextAware {
    public static final String TAG = "Module_pageSourceStack";

    private JsBridgeContext jsApiContext;

    @JsInterface
    public void pageSourceStack(String content, final JsApiResponseCallback callback) {
        PLog.i(TAG, "params:%s", content);
        try {
            List<PageStackItem> pageStackItems = PageStackManager.getInstance().getPageStack();
            List<PageStackItem.PageInfo> pageInfos = new ArrayList<>();
            // Entries that are null or lack a PageInfo are dropped, so the returned list can be
            // shorter than the stack; an empty stack yields an empty list, not null.
            for (PageStackItem pageStackItem : pageStackItems) {
                if (pageStackItem != null && pageStackItem.pageInfo != null) {
                    pageInfos.add(pageStackItem.pageInfo);
                }
            }
            Logger.info(TAG, "pageInfos:" + GsonUtil2.toJson(pageInfos));
            JsApiPageSourceStack data = new JsApiPageSourceStack();

            data.data = pageInfos;
            callback.onResponse(new JsApiReponse<>(true, 0, "success", data));
        } catch (Exception e) {
            Logger.info(TAG, e);
        }

    }


    @Override
    public void setContext(JsBridgeContext jsApiContext) {
        this.jsApiContext = jsApiContext;
    }

    /**
     * Payload object whose single field data carries the collected page list.
     */
    public static class JsApiPageSourceStack{
        public List<PageStackItem.PageInfo> data;
    }
}
