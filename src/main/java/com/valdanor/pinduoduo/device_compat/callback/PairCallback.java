package com.valdanor.pinduoduo.device_compat.callback;

public interface PairCallback<A, B> {
    void onResult(A first, B second);
}
