/*
 * A named time span on the main thread: a dispatched task, or a gap where the heartbeat ran late.
 * A recycled instance is refilled through reset or setTimes.
 */
package com.valdanor.pinduoduo.apm.caton;

public class CatonTask {
    private String taskName;
    private long startTime;
    private long endTime;

    public CatonTask(String taskName, long startTime) {
        this.taskName = taskName;
        this.startTime = startTime;
    }

    /**
     * Used for heartbeat gaps. Both times stay 0 until setTimes fills them in.
     */
    public CatonTask(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Clears endTime so a reused entry does not keep the end time of the task it held before.
     */
    public void reset(String taskName, long startTime) {
        this.taskName = taskName;
        this.startTime = startTime;
        this.endTime = 0;
    }

    public void setTimes(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getTaskName() {
        return taskName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
