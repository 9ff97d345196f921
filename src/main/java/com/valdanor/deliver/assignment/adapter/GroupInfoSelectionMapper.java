/*
 * Maps each task-list group to a selection flag for FlagMapper, using only whether the group is
 * folded.
 */
package com.valdanor.deliver.assignment.adapter;

import com.valdanor.deliver.assignment.entity.TaskListResponse;

import common.list.mapper.FlagMapper;

public class GroupInfoSelectionMapper implements FlagMapper<TaskListResponse.GroupInfo> {
    // Folded groups map to 1, all others to 0.
    @Override
    public int toSelectedFlag(TaskListResponse.GroupInfo item) {
        return item.isFolded ? 1 : 0;
    }
}
