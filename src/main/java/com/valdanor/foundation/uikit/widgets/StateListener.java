package com.valdanor.foundation.uikit.widgets;

/**
 * This has a single abstract method, so a lambda can implement it.
 */
public interface StateListener {

    /**
     * 监听状态的变化
     * @param typeCode 状态
     */
    void onStateChanged(boolean isInit,int typeCode);
}
