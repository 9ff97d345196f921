/*
 * Module service for sending chat content to a mall: text, goods cards, generic typed models,
 * merged-pay cards, SKU cards and template messages, plus goods-service lookup and coupon
 * requests. Outcomes come back through the foundation callback types c, d and b_2 or through a
 * CMTCallback.
 */
package com.valdanor.pinduoduo.service.mallchat;

import android.content.Context;

import com.melvetor.android.common.cmt.CMTCallback;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.foundation.b_2;
import com.valdanor.pinduoduo.foundation.c;
import com.valdanor.pinduoduo.foundation.d;
import com.valdanor.router.ModuleService;

public interface IMallChatExternalService extends ModuleService {

    String ROUTE_APP_CHAT_MALL_SERVICE = "route_app_chat_mall_service";

    /**
     * The sendMessage overloads are chosen by the static argument type, so a bare null argument is
     * ambiguous and will not compile.
     */
    void sendMessage(MallSendMessageBean.CombinePayTextBean combinePayTextBean);

    /**
     * 发送聊天消息
     *
     * @param cardBean 聊天消息body
     */
    void sendMessage(MallSendMessageBean.CombinePayGoodsCardBean cardBean);


    /**
     * 通用发送聊天消息接口
     *
     * @param cardBean 发送聊天消息Bean
     * @param <T>      消息Body类型
     */
    <T> void sendMessage(MallSendMessageBean.ExternalSendMessageModel<T> cardBean);

    void sendMergePayCard(String mallId, JsonObject message, c<Boolean> callback);

    void getGoodsServices(Object fragment, String goodsId, CMTCallback cmtCallback);

    void requestCoupon(String mallId, Context context, d<Boolean> dCallback);

    void sendSkuCard(String mallId, String goodsId, String goodsName, String goodsPrice, b_2<Boolean> callback);

    void sendTemplateMessage(String mallId, String pageId, JsonObject args, c<Boolean> callback);
}
