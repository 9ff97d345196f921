package com.valdanor.pinduoduo.event.error;

import java.util.Map;

public interface EventErrorListener {
    void onError(int errorCode, Map<String, String> data);
}
