package com.valdanor.deliver.message.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.ArrayList;
import java.util.List;

public class MessageResponse extends BaseHttpEntity {
    public Data data;

    public static class Data {
        public boolean hasMore;
        public int workMsgUnreadTotal;
        public int packageMsgUnreadTotal;
        public NoticeGuideInfo noticeGuideInfo;
        private List<BaseMsgEntity> messageInfoList;

        /** Never null: a missing list reads as empty. */
        public List<BaseMsgEntity> getMessageInfoList() {
            if (messageInfoList == null) {
                messageInfoList = new ArrayList<>();
            }
            return messageInfoList;
        }

        public void setMessageInfoList(List<BaseMsgEntity> messageInfoList) {
            this.messageInfoList = messageInfoList;
        }
    }

    public static class NoticeGuideInfo {
        public String iconUrl;
        public String content;
        public ButtonInfo buttonInfo;
    }

    public static class ButtonInfo {
        public String buttonText;
        public int actionType;
        public String actionLink;
        public String bottomActionLink;
        public String bottomAppletConfig;
    }
}
