package com.valdanor.basiccomponent.titan.info;

/**
 * Summary of one finished long-link task.
 */
public class TaskInfo {
    public String cgi;
    public int costTime;
    public int sendSize;
    public int receiveSize;
    public int errCode;
    public int netType;
    public int taskId;
    public String realIp;

    public TaskInfo(String cgi, int costTime, int sendSize, int receiveSize, int errCode, int netType, int taskId, String realIp) {
        this.cgi = cgi;
        this.costTime = costTime;
        this.sendSize = sendSize;
        this.receiveSize = receiveSize;
        this.errCode = errCode;
        this.netType = netType;
        this.taskId = taskId;
        this.realIp = realIp;
    }

    @Override
    public String toString() {
        return "TaskInfo{cgi='" + cgi + "', costTime=" + costTime + ", sendSize=" + sendSize + ", receiveSize="
                + receiveSize + ", errCode=" + errCode + ", netType=" + netType + ", taskId=" + taskId + ", realIp='" + realIp + "'}";
    }
}
