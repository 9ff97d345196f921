package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * @Description: int 回调监听
 */
public interface IntValueListener {

    /**
     * int value
     *
     * @param value 值
     */
    void onValue(int value);

}
