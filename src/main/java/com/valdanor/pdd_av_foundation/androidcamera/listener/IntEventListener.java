package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * @Description: int 事件回调监听
 */
public interface IntEventListener {

    /**
     * int 事件
     * @param eventCode 事件类型
     */
    void onIntEvent(int eventCode);

}
