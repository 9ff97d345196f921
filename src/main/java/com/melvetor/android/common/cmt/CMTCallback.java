package com.melvetor.android.common.cmt;

/**
 * The answer of a request made for the caller: its status code and body.
 */
public interface CMTCallback {
    void onResponse(int code, String body);
}
