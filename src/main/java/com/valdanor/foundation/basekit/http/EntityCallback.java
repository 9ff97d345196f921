/*
 * Uses the same parsing and success routing as the Activity-bound callback, but without UI: each
 * outcome goes to a hook that subclasses override. onResult calls onSuccess only for a non-null
 * entity with success true and errorCode 0. A null entity and every other combination go to
 * onError, which may therefore receive null. Raw errors from HttpCall go to onRawData with the
 * code and message. Both dispatch paths then call onComplete.
 */
package com.valdanor.foundation.basekit.http;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.util.TypeUtil;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityCallback<T extends BaseHttpEntity> extends ParsedCallback<T> {
    public void onSuccess(T t) {
    }

    public void onError(T t) {
    }

    public void onComplete() {
    }

    public void onRawData(int code, String data) {
    }

    @Override
    public final T parse(String responeBody) throws Throwable {
        return parseResponse(responeBody);
    }

    @Override
    public final T parseResponse(String responseStr) throws Throwable {
        Object obj = responseStr;
        Type type = TypeUtil.resolveCallbackType(getClass());
        if (String.class.toString().equals(type.toString())) {
            obj = responseStr;
        } else if (JSONObject.class.toString().equals(type.toString())) {
            obj = new JSONObject(responseStr);
        } else if (JSONArray.class.toString().equals(type.toString())) {
            obj = new JSONArray(responseStr);
        } else {
            try {
                obj = new Gson().fromJson(responseStr, type);
            } catch (JsonSyntaxException e) {
                PLog.e("Pdd.CommonCallback", "parson json error responseStr:%s, type:%s", responseStr, type);
                throw e;
            }
        }

        return (T) obj;
    }

    @Override
    public final void onResult(int code, T t) {
        if (t == null) {
            onError(t);
            onComplete();
        } else {
            if (t.success) {
                if (t.errorCode == 0) {
                    onSuccess(t);
                } else {
                    onError(t);
                }
            } else {
                onError(t);
            }
            onComplete();
        }
    }

    @Override
    public final void onRawResult(int code, String errorMsg) {
        // onRawData receives the error message text here, not a response body, whatever its
        // parameter name suggests.
        onRawData(code, errorMsg);
        onComplete();
    }
}
