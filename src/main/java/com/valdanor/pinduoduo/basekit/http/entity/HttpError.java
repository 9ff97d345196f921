package com.valdanor.pinduoduo.basekit.http.entity;

/**
 * The error body of an api answer: {"error_code": 40001, "error_msg": "..."}.
 */
public class HttpError {
    private int error_code;
    private String error_msg;

    public int getError_code() {
        return error_code;
    }

    @Override
    public String toString() {
        return "HttpError{error_code=" + error_code + ", error_msg='" + error_msg + "'}";
    }
}
