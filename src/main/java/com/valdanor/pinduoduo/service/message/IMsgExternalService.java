/*
 * Module service for group chats and conversations: creating groups, mapping group ids, querying
 * members and listing conversations. Several methods have default bodies, so an implementation
 * needs to override only what it supports.
 */
package com.valdanor.pinduoduo.service.message;

import com.valdanor.pinduoduo.foundation.b_2;
import com.valdanor.pinduoduo.foundation.c;
import com.valdanor.router.ModuleService;

import java.util.ArrayList;
import java.util.List;

public interface IMsgExternalService extends ModuleService {

    String ROUTE_APP_CHAT_MESSAGE_SERVICE = "route_app_chat_message_service";

    void createGroup(List<String> userList, c<Boolean> callback);

    void createGroupResult(List<String> userList, c<String> callback);

    /**
     * These default bodies are empty, so the callback is not called unless an implementation
     * overrides them.
     */
    default void createGroup(List<String> userList, String message, String secMessage, c<Boolean> callback) {

    }

    default void createGroup(List<String> userList, String message, String secMessage, String thirdMessage,
                             c<Boolean> callback) {

    }

    default void createGroup(List<String> userList, String goodsName, String goodsId, String mallName,
                             String mallId, c<Boolean> callback) {
    }

    /**
     * By default the callback's a is called at once with an empty string and null; nothing happens
     * when callback is null.
     */
    default void createGroupAndCode(c<Boolean> callback) {
        if (callback != null) {
            callback.a("", null);
        }
    }

    /**
     * Both id mappings default to returning roomId unchanged, so encrypting then decrypting gives
     * back the same id.
     */
    default String decryptGroupId(String roomId) {
        return roomId;
    }

    default String encryptGroupId(String roomId) {
        return roomId;
    }

    void queryGroupMember(String s, b_2<List<SearchResultEntity>> callback);

    List<ConversationEntity> getConversationList(int type);

    /**
     * The default ignores both arguments and returns a new empty mutable list, never null.
     */
    default List<ConversationEntity> getConversationList(int type, boolean isNeedFetchType) {
        return new ArrayList<>();
    }

    default void refreshUserInfo(List<UserInfoEntity> userEntityList) {

    }
}
