/*
 * Sends user feedback text to the server, with an optional list of image URLs. The result is
 * reported through a boolean callback. The request body is a JSON object built by hand:
 * suggestion_type, content, and image_urls only when the list has entries. The callback gets true
 * only when the server reports success. A failed or null parsed response and a raw-result reply
 * both give false. Failed responses that were parsed also show the server's error message.
 */
package com.valdanor.deliver.personal.model;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.callback.ResultCallback;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionSubmitter {
    public void submitSuggestion(List<String> list, String editResult, int type, ResultCallback<Boolean> callback) {
        // Empty feedback text sends nothing, and the callback is never invoked.
        if (!TextUtils.isEmpty(editResult)) {
            try {
                JSONObject object = new JSONObject();
                object.put("suggestion_type", type);
                object.put("content", editResult);
                // With a null or empty list the image_urls key is left out entirely, rather than
                // sent as an empty array.
                if (list != null && list.size() > 0) {
                    JSONArray jsonArray = new JSONArray();
                    for (String str : list) {
                        jsonArray.put(str);
                    }
                    object.put("image_urls", jsonArray);
                }
                PLog.i("SubmitModel", "map: %s", object.toString());
                object.toString();
                HttpUtils.postJsonBody("/api/logistics_roubaix/suggestion/add", null, object.toString(), new ParsedCallback<BaseHttpEntity>() {
                    @Override
                    public void onResult(int code, BaseHttpEntity data) {
                        if (data != null) {
                            if (data.success) {
                                // Safe.ifPresent lets callers pass a null callback; the early
                                // return keeps the false callback below from also running.
                                Safe.ifPresent(callback, (ResultCallback<Boolean> resultCallback) -> resultCallback.onCallback(true));
                                return;
                            }
                            else {
                                ToastUtil.showTextCentered(data.errorMsg);
                            }
                        }
                        Safe.ifPresent(callback, (ResultCallback<Boolean> resultCallback) -> resultCallback.onCallback(false));
                    }

                    @Override
                    public void onRawResult(int code, String result) {
                        Safe.ifPresent(callback, (ResultCallback<Boolean> resultCallback) -> resultCallback.onCallback(false));
                    }
                });
            } catch (Exception e) {
                // An exception while building or sending the request is only printed, so the
                // callback is not invoked in that case.
                e.printStackTrace();
            }
        }
    }
}
