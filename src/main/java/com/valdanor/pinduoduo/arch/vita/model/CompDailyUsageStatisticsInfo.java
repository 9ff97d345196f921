/*
 * Holds one component's usage flags and cold count for a numbered day, and is serializable so it
 * can be stored. reset stamps a fresh time and day index. setUsed records use and sets the cold
 * count when the flag drops from used to unused.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;

/**
 * 组件每日使用统计
 *
 */
public class CompDailyUsageStatisticsInfo implements Serializable {
    //第几天
    private int days = 0;
    //该天是否被使用过
    private boolean used;
    //上一次是否被使用过
    private boolean lastUsed;
    //启动的次数
    private int coldCount = 0;

    private long time = System.currentTimeMillis();

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void reset(int days) {
        this.time = System.currentTimeMillis();
        this.days = days;
    }

    public boolean isUsed() {
        return used;
    }

    public void setLastUsed(boolean lastUsed) {
        this.lastUsed = lastUsed;
    }

    public boolean isLastUsed() {
        return lastUsed;
    }

    public void setUsed(boolean used) {
        // Only a change from true to false sets coldCount to 1. Setting true, or setting false
        // when already false, leaves the count as it was.
        if (this.used && !used) {
            coldCount = 1;
        }
        this.used = used;
    }

    public int getDays() {
        return days;
    }

    public void setColdCount(int coldCount) {
        this.coldCount = coldCount;
    }

    public int getColdCount() {
        return coldCount;
    }
}
