package com.valdanor.pinduoduo.mmkv;

import java.util.Map;

/**
 * error and extra may be null; MmkvFactory passes null for them on several paths.
 */
public interface MmkvErrorListener {
    /**
     * @param error
     * @param msgCode 错误码
     * @param extra
     */
    void onError(MmkvModuleInfo moduleInfo, Throwable error, int msgCode, Map<String, String> extra);
}
