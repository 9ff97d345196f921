package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;

import java.util.Deque;
import java.util.List;

/**
 * What the looper monitor held at one moment: recent message traces, sampled stacks, freezes,
 * CPU samples and, for an ANR, the pending messages. Stored as JSON and parsed back later.
 */
public class MsgTraceSnapshot {
    @SerializedName("msg_id")
    public long msgId;
    @SerializedName("msg_traces")
    public Deque<MessageTrace> msgTraces;
    @SerializedName("stack_collects")
    public Deque<MsgStackTraceCollect> msgStackTraceCollects;
    /**
     * Target of the message running at snapshot time; null when none was running.
     */
    @SerializedName("msg_content")
    public String msgContent;
    @SerializedName("freeze_timestamps")
    public Deque<StartAndEndTime> freezeTimestamps;
    @SerializedName("pending_messages")
    public List<MessageTrace> pendingMessages;
    @SerializedName("foreground")
    public boolean isForeground;
    @SerializedName("cpu_usages")
    public List<ProcessCpuUsage> processCpuUsages;

    public MsgTraceSnapshot(long msgId, Deque<MessageTrace> msgTraces, Deque<MsgStackTraceCollect> msgStackTraceCollects,
                            String msgContent, Deque<StartAndEndTime> freezeTimestamps, List<MessageTrace> pendingMessages,
                            boolean isForeground, List<ProcessCpuUsage> processCpuUsages) {
        this.msgId = msgId;
        this.msgTraces = msgTraces;
        this.msgStackTraceCollects = msgStackTraceCollects;
        this.msgContent = msgContent;
        this.freezeTimestamps = freezeTimestamps;
        this.pendingMessages = pendingMessages;
        this.isForeground = isForeground;
        this.processCpuUsages = processCpuUsages;
    }
}
