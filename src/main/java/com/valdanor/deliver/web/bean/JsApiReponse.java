package com.valdanor.deliver.web.bean;

/**
 * Reply of a bridge call, serialized by Gson into the "response" object handed to
 * onXJsApiResponse.
 */
public class JsApiReponse<T> {
    public boolean success;
    public int code;
    public String msg;
    public T data;

    public JsApiReponse(boolean success, int code, String msg, T data) {
        this.success = success;
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
