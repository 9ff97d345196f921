/*
 * Holds the filter for querying schedule orders: postman, schedule type, tab, sort field and pick
 * time type.
 */
package com.valdanor.deliver.schedule.model;

public class ScheduleFilter {

    public String postmanId;    // 	分公司快递员id
    public int scheduleType;   // 调度单类型
    public int tabType; // 页签类型
    public int sortField; // 排序类型
    public int pickTimeType; // 揽件时间类型

    /**
     * Every numeric field starts at -1 rather than Java's 0, and postmanId starts empty rather
     * than null.
     */
    public ScheduleFilter() {
        postmanId = "";
        scheduleType = -1;
        sortField = -1;
        tabType = -1;
        pickTimeType = -1;
    }

    /**
     * Prints each field under a snake_case key that differs from its Java field name.
     */
    @Override
    public String toString() {
        return "ScheduleFilter{" +
                "postman_id='" + postmanId + '\'' +
                ", schedule_type=" + scheduleType +
                ", tab_type=" + tabType +
                ", sort_field=" + sortField +
                ", pick_time_type=" + pickTimeType +
                '}';
    }
}
