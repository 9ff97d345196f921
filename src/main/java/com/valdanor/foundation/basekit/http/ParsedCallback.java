/*
 * Base for the callbacks that HttpCall feeds: parse turns the raw body into T before onResult, and
 * onRawResult receives codes and messages that skip parsing. parseResponse picks the target from
 * the class's resolved generic type. String passes through, JSONObject and JSONArray use org.json,
 * and anything else goes to Gson, whose syntax errors are logged and rethrown.
 */
package com.valdanor.foundation.basekit.http;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.util.TypeUtil;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ParsedCallback<T> {

    public T parse(String responeBody) throws Throwable {
        return parseResponse(responeBody);
    }

    public abstract void onResult(int code, T t);

    public abstract void onRawResult(int code, String errorMsg);

    public T parseResponse(String responseStr) throws Throwable {
        Object obj = responseStr;
        Type type = TypeUtil.resolveCallbackType(getClass());
        // Types are compared by their toString text, so a parameterized type such as List<String>
        // never matches the three plain classes and goes to Gson.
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
}
