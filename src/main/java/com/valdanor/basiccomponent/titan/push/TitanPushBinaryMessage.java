package com.valdanor.basiccomponent.titan.push;

/**
 * A push message whose body is kept as the decoded bytes.
 */
public class TitanPushBinaryMessage {
    public int bizType;
    public int subBizType;
    public String msgId;
    public byte[] msgBody;

    public TitanPushBinaryMessage(int bizType, int subBizType, String msgId, byte[] msgBody) {
        this.bizType = bizType;
        this.subBizType = subBizType;
        this.msgId = msgId;
        this.msgBody = msgBody;
    }

    @Override
    public String toString() {
        return "TitanPushBinaryMessage{bizType=" + bizType + ", subBizType=" + subBizType + ", msgId='" + msgId
                + "', bodyLength=" + (msgBody != null ? msgBody.length : 0) + '}';
    }
}
