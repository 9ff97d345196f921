/*
 * Holds a start and an end time string, as produced by CustomTimeWheel; getInterval joins them
 * with a dash, so "07:00" and "18:30" give "07:00-18:30".
 */
package com.valdanor.foundation.basekit.pickerview;

public class TimeEntity {
    public TimeEntity(){

    }
    public TimeEntity(String startTime,String endTime){
        this.endTime = endTime;
        this.startTime = startTime;
    }
    public String startTime;
    public String endTime;

    public String getInterval(){
        return startTime.concat("-").concat(endTime);
    }
    @Override
    public String toString() {
        return "TimeEntity{" +
                "startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                '}';
    }
}
