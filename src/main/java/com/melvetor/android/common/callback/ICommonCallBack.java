/*
 * Generic result callback: code is CODE_OK (0) on success or one of the 600xx error codes, and t
 * carries the payload.
 */
package com.melvetor.android.common.callback;

public interface ICommonCallBack<T> {
    public static final int CODE_AUDIO_PLAY_ERROR = 60220;
    public static final int CODE_ERROR = 60000;
    public static final int CODE_INVALID_ARGUMENT = 60003;
    public static final int CODE_METHOD_NOT_EXIST = 60002;
    public static final int CODE_MODULE_NOT_EXIST = 60001;
    public static final int CODE_OK = 0;

    void invoke(int code, T t);
}
