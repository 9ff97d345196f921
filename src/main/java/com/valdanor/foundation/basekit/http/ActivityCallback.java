/*
 * Shows failures as toasts on the Activity passed to the constructor. Response parsing matches
 * ParsedCallback: String passes through, JSONObject and JSONArray use org.json, and any other type
 * goes to Gson by the class's resolved generic type. onResult calls onSuccess only when the entity
 * is non-null, success is true and errorCode is 0; every other case calls showError. Both onResult
 * and onRawResult then call onComplete, so subclasses override onSuccess, onComplete and the show
 * methods, not the final dispatch methods.
 */
package com.valdanor.foundation.basekit.http;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.pinduoduo.basekit.util.TypeUtil;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCallback<T extends BaseHttpEntity> extends ParsedCallback<T> {
    private Activity activity;

    public ActivityCallback(Activity activity) {
        this.activity = activity;
    }

    public void onSuccess(T t) {
    }

    public void onComplete() {
    }

    /**
     * Falls back to the net_error_toast string when data is null or its errorMsg is empty. This
     * covers the null entity that onResult passes here.
     */
    public void showError(T data) {
        ToastUtil.showActivityToast(activity,
                data != null && !TextUtils.isEmpty(data.errorMsg)
                        ? data.errorMsg
                        : activity.getResources().getString(R.string.net_error_toast));
    }

    /**
     * code is ignored. Only the message decides the toast, with the same net_error_toast fallback
     * when it is empty.
     */
    public void showRawError(int code, String errorMsg) {
        ToastUtil.showActivityToast(activity,
                TextUtils.isEmpty(errorMsg) ? activity.getResources().getString(R.string.net_error_toast) : errorMsg);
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
        // Example: success=true with errorCode=5 toasts errorMsg, and success=false with
        // errorCode=0 also toasts. Only true with 0 reaches onSuccess.
        if (t == null) {
            showError(t);
            onComplete();
        } else {
            if (t.success) {
                if (t.errorCode == 0) {
                    onSuccess(t);
                } else {
                    showError(t);
                }
            } else {
                showError(t);
            }
            onComplete();
        }
    }

    @Override
    public final void onRawResult(int code, String errorMsg) {
        showRawError(code, errorMsg);
        onComplete();
    }
}
