package com.tencent.mmkv;

/**
 * Stand-in for the MMKV fork's coded result, which no registry serves: the state of one read or
 * write (putDataState), an error code (0 when it worked) and the value read or written.
 */
public class MMKVDataWithCode {
    private int code;
    private Object responseData;
    private boolean putDataState;

    public MMKVDataWithCode() {
    }

    public MMKVDataWithCode(int code, Object responseData, boolean putDataState) {
        this.code = code;
        this.responseData = responseData;
        this.putDataState = putDataState;
    }

    public int getCode() {
        return code;
    }

    public Object getResponseData() {
        return responseData;
    }

    public boolean isPutDataState() {
        return putDataState;
    }

    @Override
    public String toString() {
        return "MMKVDataWithCode{code=" + code + ", responseData=" + responseData + ", putDataState=" + putDataState + '}';
    }
}
