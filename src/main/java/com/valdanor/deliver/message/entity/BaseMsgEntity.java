package com.valdanor.deliver.message.entity;

/**
 * One card of the message list. messageTypeCode 10 is a branch invitation, 25 is tracked on tap.
 */
public class BaseMsgEntity {
    public String serialNo;
    public int messageTypeCode;
    public String title;
    public String content;
    public String jumpUrl;
    /** Send time in ms. */
    public long sendTime;
    public boolean read;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseMsgEntity) || serialNo == null) {
            return false;
        }
        return serialNo.equals(((BaseMsgEntity) o).serialNo);
    }

    @Override
    public int hashCode() {
        return serialNo == null ? System.identityHashCode(this) : serialNo.hashCode();
    }
}
