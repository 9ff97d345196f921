/*
 * Supplies one task list's query field, keyword, pin permission, group name and child group, and
 * whether its tasks get the isShowTransCommunity flag.
 */
package com.valdanor.deliver.assignment.component;

import com.valdanor.deliver.assignment.entity.FilterEntity;
import com.valdanor.deliver.assignment.entity.TaskListResponse;

public interface TaskFilter {

    FilterEntity.QueryField getQueryField();

    String getKeyword();

    boolean isPinnable();

    boolean isShowTransCommunity();

    String getGroupName();

    TaskListResponse.ChildGroup getChildGroup();

}
