/*
 * Module service returning messages as a list of strings and accepting one b_2 as its global
 * message receiver.
 */
package com.valdanor.pinduoduo.service;

import com.valdanor.pinduoduo.foundation.b_2;
import com.valdanor.router.ModuleService;

import java.util.List;

public interface IMallChatReceiverInterface extends ModuleService {

    String TAG = "IMallChatReceiverInterface";

    /**
     * 取出消息
     */
    List<String> getMessages();

    /**
     * 设置监听
     */
    void setMsgGlobalReceiver(b_2 msgReceiver);
}
