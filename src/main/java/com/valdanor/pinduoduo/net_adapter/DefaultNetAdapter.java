/*
 * Accepts every URL, returning true with an empty message, and ignores any event listener it is
 * given.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.util.Pair;

public class DefaultNetAdapter extends BaseNetAdapter {
    @Override
    public Pair<Boolean, String> validateUrl(String url) {
        return new Pair<>(true, "");
    }

    @Override
    public void setEventListener(NetEventListener listener) {
        // 默认实现，不做任何事情
    }
}
