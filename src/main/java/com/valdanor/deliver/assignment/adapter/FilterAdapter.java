/*
 * Extends LoadMoreAdapter with the paging and query state of a filtered task list and answers
 * questions about the GroupInfo entries among its pages. The page info and query field are only
 * stored and handed back. hasNextPage is derived from a page info, and the selected-group helpers
 * scan getPages for GroupInfo entries with isSelected set.
 */
package com.valdanor.deliver.assignment.adapter;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.entity.FilterEntity.PageInfo;
import com.valdanor.deliver.assignment.entity.FilterEntity.QueryField;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends LoadMoreAdapter {

    private PageInfo pageInfo;
    private QueryField queryField;
    public boolean hasNextPage;

    public boolean enabled;

    public FilterAdapter() {
        enabled = false;
        hasNextPage = false;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setQueryField(QueryField queryField) {
        this.queryField = queryField;
    }

    public QueryField getQueryField() {
        return queryField;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    /**
     * A further page is assumed whenever the page info carries non-empty hint text: a null page
     * info or an empty hint gives false, and hint text of any content gives true.
     */
    public void updateHasNextPage(PageInfo pageInfo) {
        hasNextPage = pageInfo != null && !TextUtils.isEmpty(pageInfo.hintText);
    }

    /**
     * Collects the groupName of each selected GroupInfo in list order, skipping entries of other
     * types, and logs the result; when nothing is selected the list is empty.
     */
    public List<String> getSelectedGroupNames() {
        List<String> strings = new ArrayList<>();
        List<?> items = getPages();
        for (int i = 0; i < SafeCollections.size(items); i++) {
            if (SafeCollections.get(items, i) instanceof TaskListResponse.GroupInfo) {
                TaskListResponse.GroupInfo child = (TaskListResponse.GroupInfo) SafeCollections.get(items, i);
                if (child.isSelected) {
                    strings.add(child.groupName);
                }
            }
        }
        PLog.i("AssignmentAdapter", "select group name: " + strings);
        return strings;
    }

    /**
     * Same scan as getSelectedGroupNames, returning only the count; for example, three GroupInfo
     * entries with two selected give 2.
     */
    public int getSelectedGroupCount() {
        int count = 0;
        List<?> items = getPages();
        for (int i = 0; i < SafeCollections.size(items); i++) {
            if (SafeCollections.get(items, i) instanceof TaskListResponse.GroupInfo) {
                TaskListResponse.GroupInfo child = (TaskListResponse.GroupInfo) SafeCollections.get(items, i);
                if (child.isSelected) {
                    count++;
                }
            }
        }
        return count;
    }
}
