package com.valdanor.basiccomponent.titan.inbox;

/**
 * An inbox message built from a push.
 */
public class InboxMessage {
    private int type;
    private int subType;
    private long offset;
    private String content;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "InboxMessage{type=" + type + ", subType=" + subType + ", offset=" + offset + ", content='" + content + "'}";
    }
}
