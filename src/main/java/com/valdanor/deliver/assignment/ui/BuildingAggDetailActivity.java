/*
 * Shows the tasks of one building group, with its child groups as horizontally scrolling tabs
 * above a list that TaskListComponent fills. The activity implements TaskFilter and passes itself
 * to the component, so its getters expose the group name, keyword, query field, selected tab and
 * flags. handleIntent reads the group and the original request's page info and query field, and
 * initData then builds the tabs from them. Tab totals are adjusted locally as tasks leave the
 * list, and a transfer-success message reloads the list.
 */
package com.valdanor.deliver.assignment.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.DetailFilterAdapter;
import com.valdanor.deliver.assignment.component.TaskFilter;
import com.valdanor.deliver.assignment.component.TaskListComponent;
import com.valdanor.deliver.assignment.entity.FilterEntity;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BuildingAggDetailActivity extends BaseActivity implements DetailFilterAdapter.OnGroupSelectedListener,
        TaskFilter, TaskListComponent.TaskListCallback, LoadMoreAdapter.OnLoadMoreListener {
    private View emptyView;
    private RecyclerView groupList;
    private TextView titleView;

    private TaskListComponent taskListComponent;
    private LinearLayoutManager layoutManager;
    private DetailFilterAdapter groupAdapter;

    private TaskListResponse.GroupInfo groupInfo = null;
    private TaskListResponse.ChildGroup selectedGroup = null;
    /**
     * These come from the request that opened this screen; when they are null, the TaskFilter
     * getters fall back to null, empty or false.
     */
    private FilterEntity.PageInfo originPageInfo;
    private FilterEntity.QueryField originQueryField;

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        // If reading an extra fails, the failure is only logged; fields read before it keep their
        // values and the rest stay null.
        try {
            groupInfo = intent.getParcelableExtra("group_info");
            selectedGroup = intent.getParcelableExtra("selected_child_group");
            originPageInfo = intent.getParcelableExtra("origin_request_page_info");
            originQueryField = intent.getParcelableExtra("origin_request_query_field");

        } catch (Exception e) {
            PLog.e("BuildingAggActivity", Log.getStackTraceString(e));
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void initViews() {
        emptyView = findViewById(R.id.screen_empty);
        groupList = findViewById(R.id.filter_list);
        groupAdapter = new DetailFilterAdapter();
        groupAdapter.setFilterListener(this);
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        groupList.setLayoutManager(layoutManager);
        // Spacing: 16dp before the first tab, 8dp between tabs, 16dp after the last tab, and 8dp
        // above every tab. With three tabs the left insets are 16, 8 and 8, and only the third tab
        // gets a right inset.
        groupList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int itemPos = parent.getChildAdapterPosition(view);

                if (itemPos == 0) {
                    outRect.left = ScreenUtil.dip2px(16);
                } else {
                    outRect.left = ScreenUtil.dip2px(8);
                }

                if (itemPos == groupAdapter.getItemCount() - 1) {
                    outRect.right = ScreenUtil.dip2px(16);
                }

                outRect.top = ScreenUtil.dip2px(8);
            }
        });
        groupList.setAdapter(groupAdapter);
        titleView = findViewById(R.id.title);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_building_agg;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.tab_mine;
    }

    @Override
    public void initData() {
        super.initData();
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //监听转社区成功消息
        registerMessageTypes(Arrays.asList("trans_community_success_msg"));

        // The component exists only from this point on, and the methods that forward to it need it
        // to be non-null.
        taskListComponent = new TaskListComponent(this, this, this);

        if (groupInfo != null) {
            // Without a child list no tabs are built and no tab is selected, but the title is
            // still set.
            if (groupInfo.childGroupList != null) {
                // A synthetic first tab labelled 全部 carries the whole group's total. Its
                // isExpanded flag is what onListRefreshed uses to tell it apart from the child
                // tabs.
                TaskListResponse.ChildGroup allChildGroup = new TaskListResponse.ChildGroup();
                allChildGroup.groupTotal = groupInfo.groupTotal;
                allChildGroup.groupName = "全部";
                allChildGroup.isExpanded = true;

                List<TaskListResponse.ChildGroup> childGroups = new ArrayList<>();
                childGroups.add(allChildGroup);
                childGroups.addAll(groupInfo.childGroupList);

                groupAdapter.setGroups(childGroups);
                // A tab supplied in the intent takes priority over the adapter's default.
                // selectGroup reloads the list only if the adapter accepts the selection.
                selectGroup(selectedGroup == null ? groupAdapter.findDefaultGroup() : selectedGroup);
                groupAdapter.notifyDataSetChanged();
            }
            SafeCollections.setText(titleView, groupInfo.groupName);
        }
    }

    @Override
    public void onReceive(Message2 message2) {
        super.onReceive(message2);
        PLog.i("BuildingAggActivity", message2.name + " is arrive");
        // This type is registered in initData. A completed community transfer reloads the list
        // from the start.
        if (TextUtils.equals("trans_community_success_msg", message2.name)) {
            taskListComponent.refresh(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        taskListComponent.onResume();
    }

    /**
     * Scrolls the tab whose groupName matches flush to the start; if no tab matches, or the group
     * is null, it scrolls to position 0.
     */
    private void scrollToGroup(TaskListResponse.ChildGroup selectedGroup) {
        List<TaskListResponse.ChildGroup> tabs = groupAdapter.getGroups();
        int pos = 0;

        for (int i = 0; i < SafeCollections.size(tabs); i++) {
            if(selectedGroup != null && SafeCollections.get(tabs, i) != null
                    && TextUtils.equals(SafeCollections.get(tabs, i).groupName, selectedGroup.groupName)){
                pos = i;
                break;
            }
        }

        layoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        taskListComponent.onPause();
    }

    /**
     * Any tab tap reloads from the start; getChildGroup then returns the adapter's current
     * selection.
     */
    @Override
    public void onGroupSelected(TaskListResponse.ChildGroup childGroup) {
        taskListComponent.refresh(true);
    }


    /**
     * Load more uses refresh(false), while selection changes and transfer messages use
     * refresh(true).
     */
    @Override
    public void onLoadMore() {
        taskListComponent.refresh(false);
    }

    @Override
    public String getGroupName() {
        return groupInfo != null ? groupInfo.groupName : null;
    }

    /**
     * The keyword is the original page info's taskStatusCode.
     */
    @Override
    public String getKeyword() {
        return originPageInfo != null ? originPageInfo.taskStatusCode : "";
    }

    @Override
    public FilterEntity.QueryField getQueryField() {
        return originQueryField;
    }

    @Override
    public TaskListResponse.ChildGroup getChildGroup() {
        return groupAdapter.getSelectedGroup();
    }

    @Override
    public boolean isPinnable() {
        return originPageInfo != null ? originPageInfo.isSupportTop : false;
    }

    @Override
    public boolean isShowTransCommunity() {
        return originPageInfo != null ? originPageInfo.isShowTransCommunity : false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        taskListComponent.stopTimer();
    }

    /**
     * Each call counts one task as removed from the current tab. The selected tab's total drops by
     * one, and if that tab is a child tab (isExpanded false) the default tab drops too. Example:
     * default 10 and child A 3 selected gives A 2 and default 9. When A reaches 0, the default tab
     * is selected and reloaded.
     */
    @Override
    public void onListRefreshed() {
        TaskListResponse.ChildGroup selectedGroup = groupAdapter.getSelectedGroup();
        if (selectedGroup == null) {
            PLog.e("BuildingAggActivity", "onCurrentPageTaskRm is null");
            return;
        }
        selectedGroup.groupTotal--;
        if (!selectedGroup.isExpanded) {
            TaskListResponse.ChildGroup allGroup = groupAdapter.findDefaultGroup();
            if (allGroup != null) {
                allGroup.groupTotal--;
            }
        }
        PLog.i("BuildingAggActivity", "onCurrentPageTaskRm, groupName: %s, groupTotal: %s", selectedGroup.groupName, selectedGroup.groupTotal);

        if (selectedGroup.groupTotal <= 0) {
            selectGroup(groupAdapter.findDefaultGroup());
        }
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * The scroll is posted, so it runs after the caller returns and has issued its
     * notifyDataSetChanged. If the adapter rejects the group, there is neither a scroll nor a
     * reload.
     */
    private void selectGroup(TaskListResponse.ChildGroup group) {
        boolean selectedAns = groupAdapter.selectGroup(group);
        PLog.i("BuildingAggActivity", "selectChildGroupAndRequest: " + group);
        if (selectedAns) {
            groupList.post(new Runnable() {
                @Override
                public void run() {
                    scrollToGroup(group);
                }
            });
            taskListComponent.refresh(true);
        }
    }

    /**
     * Called with fresh group data. Null hides the tabs and clears them. Otherwise a first entry
     * named 全部 is flagged isExpanded, so onListRefreshed treats it as the total, and the
     * previously selected tab is selected again in the new list.
     */
    @Override
    public void onGroupSelected(TaskListResponse.GroupInfo groupInfo) {
        if (groupInfo != null) {
            groupList.setVisibility(View.VISIBLE);
            SafeCollections.setVisibility(emptyView, View.VISIBLE);
            if (groupInfo.childGroupList != null) {
                if (SafeCollections.size(groupInfo.childGroupList) !=0 && SafeCollections.get(groupInfo.childGroupList, 0) != null &&
                        TextUtils.equals("全部", SafeCollections.get(groupInfo.childGroupList, 0).groupName)) {
                    SafeCollections.get(groupInfo.childGroupList, 0).isExpanded = true;
                }
                groupAdapter.setGroups(groupInfo.childGroupList);
                boolean   selectedAns  =  groupAdapter.selectGroup(groupAdapter.getSelectedGroup());
                PLog.i("BuildingAggActivity", "onGroupRefresh selectedAns: " + selectedAns + ", selectGroupInfo: " + groupAdapter.getSelectedGroup());
                //首次选中失败，尝试选中第一个分组并发送分页请求
                if (AbTestManager.getBoolean("ab_pro_lopper_request_15200", true) && !selectedAns) {
                    PLog.w("BuildingAggActivity", "onGroupRefresh selectedAns fail, try select first item and request");
                    selectGroup(groupAdapter.findDefaultGroup());
                    PmmReportUtil.reportUpgradeEvent("building_filter_jump_first", groupInfo.groupName, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>());
                }
                groupAdapter.notifyDataSetChanged();
            }
        } else {
            SafeCollections.setVisibility(emptyView, View.GONE);
            groupList.setVisibility(View.GONE);
            groupAdapter.setGroups(new ArrayList<TaskListResponse.ChildGroup>());
            groupAdapter.notifyDataSetChanged();
        }
    }
}
