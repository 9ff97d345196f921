package com.valdanor.pinduoduo.mmkv;

/**
 * 打开 mmkv 前后的监听
 */
public interface MmkvAccessListener {
    /**
     * 访问mmkv前回调
     */
    void onBeforeOpen(MmkvModuleInfo moduleInfo);

    /**
     * 访问mmkv后回调
     */
    void onAfterOpen(MmkvModuleInfo moduleInfo);
}
