package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

/**
 * The stacks sampled while one message ran, in sampling order.
 */
public class MsgStackTraceCollect {
    @SerializedName("msg_id")
    public long msgId;
    @SerializedName("stacks")
    public LinkedList<MsgStackTrace> msgStackTraceList;

    public MsgStackTraceCollect(long msgId, LinkedList<MsgStackTrace> msgStackTraceList) {
        this.msgId = msgId;
        this.msgStackTraceList = msgStackTraceList;
    }
}
