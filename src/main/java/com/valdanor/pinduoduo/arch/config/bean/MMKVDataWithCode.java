package com.valdanor.pinduoduo.arch.config.bean;

/**
 * Result of one coded MMKV read or write: whether the put worked (putDataState), the store's
 * code and, for reads, the value.
 */
public class MMKVDataWithCode {
    private int code;
    private Object responseData;
    private boolean putDataState;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getResponseData() {
        return responseData;
    }

    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }

    public boolean isPutDataState() {
        return putDataState;
    }

    public void setPutDataState(boolean putDataState) {
        this.putDataState = putDataState;
    }

    @Override
    public String toString() {
        return "MMKVDataWithCode{code=" + code + ", responseData=" + responseData + ", putDataState=" + putDataState + '}';
    }
}
