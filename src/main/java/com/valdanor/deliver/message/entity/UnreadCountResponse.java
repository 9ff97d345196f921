package com.valdanor.deliver.message.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class UnreadCountResponse extends BaseHttpEntity {
    public UnreadCount unreadCount;

    public static class UnreadCount {
        public int workMsgUnreadTotal;
        public int packageMsgUnreadTotal;
    }
}
