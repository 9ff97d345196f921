package com.valdanor.pinduoduo.basekit.message;

import android.os.Bundle;

/**
 * A message as it travels between processes: a key naming the channel and the message in a
 * Bundle.
 */
public class MessageEnvelope {
    private String key;
    private Bundle data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Bundle getData() {
        return data;
    }

    public void setData(Bundle data) {
        this.data = data;
    }
}
