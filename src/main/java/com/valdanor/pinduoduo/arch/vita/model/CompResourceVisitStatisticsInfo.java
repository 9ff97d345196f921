/*
 * Serializable counters for one component: the visit count and cold-start count since the last
 * reset. The time field holds the moment that counting window began, which is creation time for a
 * new instance.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;

/**
 * 组件访问及启动次数记录
 *
 */
public class CompResourceVisitStatisticsInfo implements Serializable {
    //组件ID
    private String compId;
    //访问次数
    private int visitCount;
    //上次重置时间
    private long time = System.currentTimeMillis();
    //冷启动次数
    private int codeStartCount;

    public String getCompId() {
        return compId;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public int getCodeStartCount() {
        return codeStartCount;
    }

    public void setCodeStartCount(int codeStartCount) {
        this.codeStartCount = codeStartCount;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public void setVisitCount(int visitCount) {
        this.visitCount = visitCount;
    }

    /**
     * Clears both counters and restarts the window at the current time. A freshly built instance
     * starts in the same state, apart from compId being null.
     */
    public void reset() {
        codeStartCount = 0;
        visitCount = 0;
        time = System.currentTimeMillis();
    }
}
