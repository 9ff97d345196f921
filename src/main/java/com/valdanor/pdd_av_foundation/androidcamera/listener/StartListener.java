package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * @Description: 启动监听
 */
public interface StartListener {

    /**
     * 启动监听
     */
    void onStart();

    /**
     * 启动监听
     */
    void onStartValue(int value);

}
