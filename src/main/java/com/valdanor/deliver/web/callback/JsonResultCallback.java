package com.valdanor.deliver.web.callback;

import org.json.JSONObject;

/**
 * Receives the JSON result of a call into JavaScript.
 */
public interface JsonResultCallback {
    /**
     * 处理Js调用结果
     *
     * @param result 调用结果
     */
    void onResult(JSONObject result);
}
