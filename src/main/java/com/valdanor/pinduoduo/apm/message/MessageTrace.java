/*
 * Holds the trace of one dispatched message for Gson serialization: its type label, raw content,
 * wall and CPU durations, start and end times, freeze intervals, sampled stack traces and CPU
 * usages. An instance is created for a message type and id, then filled through setters, or reset
 * with update so it can be reused. parseSelfMsgContent derives what, callback and target from the
 * raw content. Start and end times are written in pairs, because each of those setters also stores
 * a second begin or end time.
 */
package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.apm.looper.Logger2;

import java.util.List;

/**
 * 每个消息对应的Trace信息
 */
public class MessageTrace {
    private static final String TAG = "Papm.MessageTrace";
    /**
     * 消息的类型
     */
    @SerializedName("msg_type")
    private String msgTraceType;
    /**
     * 消息的内容
     */
    @SerializedName("msg_content")
    private String msgContent;
    /**
     * 消息的执行时间
     */
    @SerializedName("msg_duration")
    private long wallDuration;
    /**
     * 消息Cpu的执行时间
     */
    @SerializedName("cpu_duration")
    private long cpuDuration = -1;
    /**
     * 在本轮消息中，采集到的消息信息数量
     */
    @SerializedName("msg_count")
    private int msgCount;
    /**
     * 该消息的开始执行时间
     */
    @SerializedName("start_Time")
    private long traceStartTime;
    /**
     * 该消息的结束执行时间
     */
    @SerializedName("end_time")
    private long traceEndTime;
    /**
     * 该消息是否在执行
     */
    @SerializedName("is_running")
    private boolean isRunning;
    /**
     * message的when值
     */
    @SerializedName("when")
    private long when;
    /**
     * 消息的Callback的String描述
     */
    @SerializedName("callback")
    private String callback;
    /**
     * 消息的What属性
     */
    @SerializedName("what")
    private int what;
    /**
     * 消息的Target属性
     */
    @SerializedName("target")
    private String target;
    /**
     * 记录发生卡顿的时间戳
     */
    @SerializedName("freeze_times")
    private List<StartAndEndTime> freezeTimestamps;
    /**
     * 消息ID
     */
    @SerializedName("msg_id")
    private long msgId;
    /**
     * 该消息的线程栈信息
     */
    @SerializedName("stack_traces")
    private List<MsgStackTrace> msgStackTraces;
    /**
     * 当前消息是否是属于前台消息
     */
    @SerializedName("is_foreground")
    private boolean isForeground;


    /**
     * setTraceStartTime writes this together with traceStartTime, so the two start values stay
     * paired; it is serialized under the short key b.
     */
    @SerializedName("b")
    public long beginTime;
    /**
     * setTraceEndTime writes this together with traceEndTime; it is serialized under the short key
     * e.
     */
    @SerializedName("e")
    public long endTime;

    /**
     * 记录在这个message里面的采样到的cpu占用信息
     */
    @SerializedName("process_cpu_usages")
    private List<ProcessCpuUsage> processCpuUsages;

    /**
     * Only the type label and id are set here; cpuDuration keeps its initial -1 and every other
     * field keeps its default zero, false or null.
     */
    public MessageTrace(MessageType type, long msgId) {
        this.msgTraceType = type.getLabel();
        this.msgId = msgId;
    }


    /**
     * Returns each field to the state a new instance has after the constructor, including
     * cpuDuration back to -1 rather than 0. This lets one object be reused for the next message
     * without carrying over content, stacks or times. A field added to this class needs a reset
     * here as well, or its value leaks from the previous message.
     */
    public void update(MessageType type, long msgId) {
        this.msgId = msgId;
        this.msgTraceType = type.getLabel();
        this.msgContent = null;
        this.msgStackTraces = null;
        this.freezeTimestamps = null;
        this.msgCount = 0;
        this.wallDuration = 0;
        this.cpuDuration = -1;
        this.traceStartTime = 0;
        this.traceEndTime = 0;
        this.isRunning = false;
        this.when = 0;
        this.what = 0;
        this.callback = null;
        this.target = null;
        this.isForeground = false;
        this.beginTime = 0;
        this.endTime = 0;
        this.processCpuUsages = null;
    }

    /**
     * Fills what, callback and target from the raw content by counting tokens from the end of a
     * split on single spaces. For ">>> a T b cb 7" the split gives six tokens: what = 7 from the
     * last, callback = "cb" from the second to last, target = "T" from the fourth to last, and "b"
     * is skipped.
     */
    public void parseSelfMsgContent() {
        try {
            String msgContent = this.msgContent;
            // Null content, or content without the >>> prefix, is left unparsed and nothing is
            // logged.
            if (msgContent == null || !msgContent.startsWith(">>>")) {
                return;
            }
            String[] split = msgContent.split(" ");
            int len = split.length;
            // Requires at least five tokens, so the fourth from last is never the leading >>>
            // token; shorter content is logged and all three fields stay unchanged.
            if (len <= 4) {
                Logger2.log(TAG, "parse msgContent error, msgContent:%s", msgContent);
                return;
            }
            // setWhat runs first, so a non-numeric last token throws before callback and target
            // are set, and the catch leaves all three fields unchanged.
            this.setWhat(Integer.parseInt(split[len - 1]));
            this.setCallback(split[len - 2]);
            this.setTarget(split[len - 4]);
        } catch (Throwable e) {
            Logger2.log(TAG, "parse msgContent throw:%s, msgContent:%s", e, this.msgContent);
        }
    }

    public String getMsgTraceType() {
        return msgTraceType;
    }

    public long getWallDuration() {
        return wallDuration;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgTraceType(String msgTraceType) {
        this.msgTraceType = msgTraceType;
    }

    public void setWallDuration(long wallDuration) {
        this.wallDuration = wallDuration;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setMsgStackTraces(List<MsgStackTrace> msgStackTraces) {
        this.msgStackTraces = msgStackTraces;
    }

    public List<MsgStackTrace> getMsgStackTraces() {
        return msgStackTraces;
    }

    public long getTraceStartTime() {
        return traceStartTime;
    }

    public void setTraceStartTime(long traceStartTime, long messageBeginTime) {
        this.traceStartTime = traceStartTime;
        this.beginTime = messageBeginTime;
    }

    public long getTraceEndTime() {
        return traceEndTime;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public void setTraceEndTime(long traceEndTime, long messageEndTime) {
        this.traceEndTime = traceEndTime;
        this.endTime = messageEndTime;
    }

    public long getCpuDuration() {
        return cpuDuration;
    }

    public void setCpuDuration(long cpuDuration) {
        this.cpuDuration = cpuDuration;
    }

    public List<StartAndEndTime> getFreezeTimestamps() {
        return freezeTimestamps;
    }

    public void setFreezeTimestamps(List<StartAndEndTime> freezeTimestamps) {
        this.freezeTimestamps = freezeTimestamps;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public void setForeground(boolean foreground) {
        isForeground = foreground;
    }

    public void setProcessCpuUsages(List<ProcessCpuUsage> processCpuUsages) {
        this.processCpuUsages = processCpuUsages;
    }

    public List<ProcessCpuUsage> getProcessCpuUsages() {
        return processCpuUsages;
    }
}
