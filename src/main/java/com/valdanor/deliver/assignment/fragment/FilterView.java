/*
 * A filter bar that shows a horizontal row of status tabs and a filter button; tapping the button
 * opens a drop-down popup listing the selected tab's query fields. The view passes itself to the
 * tab adapter as its DoneCallback, and onDone shows or hides the button depending on whether the
 * selected tab has query fields. The chosen query field for each tab is stored by position in
 * queryFieldHistoryPosList, which is indexed the same way as pageInfoList, and getCurQueryField
 * reads it back. Picking a field in the popup and onDone both end by firing the ActionListener so
 * the owner can reload its data. setPageInfoList must run before the button is used, because the
 * position history starts out empty.
 */
package com.valdanor.deliver.assignment.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.FilterAdapter2;
import com.valdanor.deliver.assignment.adapter.TaskStatusAdapter;
import com.valdanor.deliver.assignment.listener.ActionListener;
import com.valdanor.deliver.assignment.listener.DoneCallback;
import com.valdanor.deliver.assignment.entity.FilterEntity.PageInfo;
import com.valdanor.deliver.assignment.entity.FilterEntity.QueryField;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.ui.ItemSpaceDecoration;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 通用筛选按钮
 * 1. 分列表容器, View.GONE
 * 2. 更新列表数据和列表容器: 按钮是否显示, 按钮文案{@link QueryField#desc}
 * 3. 通过接口回调列表数据刷新{@link ActionListener}
 */
public class FilterView extends ConstraintLayout implements View.OnClickListener, DoneCallback {

    private static final String TAG = "FilterView";

    View filterContainer;
    TextView exposedFilterText;
    RecyclerView filterRecyclerView;
    private ImageView arrowIcon;
    private Context mContext;
    /**
     * Page list from the caller, kept by reference; its indices match those of the tab adapter and
     * of queryFieldHistoryPosList.
     */
    private List<PageInfo> pageInfoList = new ArrayList<>();// 数据由外部设置
    protected ActionListener filterCallback;
    /**
     * One remembered query-field position per page, at the same index as pageInfoList;
     * setPageInfoList fills it with zeros and a popup selection overwrites a single entry.
     */
    private List<Integer> queryFieldHistoryPosList = new ArrayList<>();
    private TaskStatusAdapter filterAdapter;

    /**
     * Both constructors call initView, so the child views and the tab adapter exist before any
     * public setter is called.
     */
    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // The layout is inflated into this view and attached to it, so the findViewById calls
        // below can find its children straight away; the text and arrow are looked up inside the
        // container.
        LayoutInflater.from(context).inflate(R.layout.assignment_filter_view, this, true);
        filterContainer = findViewById(R.id.task_stats_container);
        exposedFilterText = filterContainer.findViewById(R.id.exposed_query_field_title);
        arrowIcon = filterContainer.findViewById(R.id.bg_query_field);
        filterRecyclerView = findViewById(R.id.filter_list_view);

        // Clicks on the container go to onClick, which opens the query-field popup.
        filterContainer.setOnClickListener(this);

        filterAdapter = new TaskStatusAdapter(getContext());
        filterRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        filterRecyclerView.setAdapter(filterAdapter);
        filterRecyclerView.addItemDecoration(new ItemSpaceDecoration());
    }

    /**
     * Hands the pages to the tab adapter, with this view as the callback that later triggers
     * onDone, and stores the listener that both onDone and popup selections notify.
     */
    public void setPageInfoList(List<PageInfo> pageInfoList, ActionListener filterCallback) {
        this.pageInfoList = pageInfoList;

        /********************* 数据源设置 **************************/
        filterAdapter.setPages(pageInfoList, this);

        this.filterCallback = filterCallback;

        /******************** index重置 **********************/
        if (SafeCollections.size(queryFieldHistoryPosList) == 0 /*初始化*/ ||
                SafeCollections.size(queryFieldHistoryPosList) != SafeCollections.size(pageInfoList) /* column数量变化 */) {

            PLog.i(TAG, "mQueryFieldHistoryPosList size: " + SafeCollections.size(queryFieldHistoryPosList) + ", pageInfoList size: " + SafeCollections.size(this.pageInfoList));
            // The history is rebuilt only when it is empty or its length differs from the new page
            // count; for example, 3 stored positions and 4 new pages become [0,0,0,0]. With an
            // equal count the old positions survive even if a page's field list changed, which is
            // why getCurQueryField checks idx against the list size.
            queryFieldHistoryPosList = new ArrayList<>(Collections.nCopies(SafeCollections.size(pageInfoList), 0));
        }
    }

    /******************** 任务状态筛选 ***********************/
    public void setData(List<TaskListResponse.TaskStats> statsInfoList) {

        // With no stats the method returns early, so counts already shown on the tabs stay as they
        // are.
        if (statsInfoList == null || SafeCollections.size(statsInfoList) == 0) {

            PLog.w(TAG, "statsInfoList is unavailable");
            return;
        }

        // 将 statsInfoList 转换为 HashMap
        HashMap<String, String> statsMap = new HashMap<>();
        // The raw iterator needs the cast below; the map keys status codes to counts so that each
        // row can look up its own count.
        Iterator iterator = SafeCollections.iterator(statsInfoList);
        while (iterator.hasNext()) {
            TaskListResponse.TaskStats stats = (TaskListResponse.TaskStats) iterator.next();
            SafeCollections.put(statsMap, stats.taskStatusCode, stats.taskCount);
        }
        PLog.i(TAG, "statsInfoList: " + statsInfoList);

        // 计数
        if (filterRecyclerView.getChildCount() == SafeCollections.size(pageInfoList) && SafeCollections.size(pageInfoList) != 0) {
            // Counts are applied only when every page has an attached row. With 5 pages but 4 rows
            // laid out, nothing is updated and these stats are not kept for later.
            for (int i = 0; i < filterRecyclerView.getChildCount(); i++) {
                View itemView = filterRecyclerView.getChildAt(i);
                TaskStatusAdapter.TaskStatusViewHolder holder = (TaskStatusAdapter.TaskStatusViewHolder) filterRecyclerView.getChildViewHolder(itemView);

                if (holder == null) {

                    PLog.i(TAG, "holder is null, i: " + i);
                    continue;
                }

                // 根据 pageCode 设置计数
                String taskStatusCode = holder.pageCode;
                // A row whose code is not in the stats keeps the count it already shows.
                if (statsMap.containsKey(taskStatusCode)) {

                    holder.setCount(SafeCollections.get(statsMap, taskStatusCode));
                }
            }

            return;
        }
    }

    /******************* popup ***********************/

    private void showQueryFieldPopup(View anchorView) {


        /*********************** 参数校验 ****************************/

        // 当前TaskStatusPosition对应的QueryFieldList
        final int curTaskStatusPosition = filterAdapter.getSelectedIndex();
        // Stops if the tab adapter's selected index falls outside the current page list.
        if (SafeCollections.size(pageInfoList) <= curTaskStatusPosition) {
            PLog.e(TAG, "pageInfoList size:" + SafeCollections.size(pageInfoList) + ", mCurTaskStatusPosition: " + curTaskStatusPosition);
            return;
        }

        List<QueryField> queryFieldList = SafeCollections.get(pageInfoList, curTaskStatusPosition).queryFieldList;

        if (queryFieldList == null || SafeCollections.size(queryFieldList) == 0) {

            PLog.e(TAG, "queryFieldList is null or size is zero");
            return;
        }


        /*********************** 数据构建 ****************************/
        // 当前TaskStatusPosition命中的历史index
        int checkedIndex = 0;
        // The pre-checked item defaults to 0 if the history has no entry for this tab.
        if (curTaskStatusPosition < SafeCollections.size(queryFieldHistoryPosList)) {
            checkedIndex = NullUnboxGuard.unboxInteger(SafeCollections.get(queryFieldHistoryPosList, curTaskStatusPosition));
        }

        // UI修改(前置: 点击按钮, 切换为展开样式)
        switchExposedFilterUI(false);

        /************************** popup实现 **************************/

        // 1. 数据填充
        View filterView = LayoutInflater.from(mContext).inflate(R.layout.popup_window_filter, null);
        RecyclerView recyclerView = filterView.findViewById(R.id.recyclerView);
        View maskView = filterView.findViewById(R.id.mask_view);

        // This local filterAdapter is the popup's adapter and hides the tab adapter field inside
        // this method; a new one is built on each click with the remembered item pre-checked.
        FilterAdapter2 filterAdapter = new FilterAdapter2(getContext(), anchorView.getId(), queryFieldList, checkedIndex);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(filterAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each item gets a 16dp gap above it, and the padding below adds 16dp on the sides
                // and bottom.
                outRect.top = ScreenUtil.dip2px(16.0f);
            }
        });
        // set padding
        recyclerView.setPadding(ScreenUtil.dip2px(16.0f), 0,
                ScreenUtil.dip2px(16.0f), ScreenUtil.dip2px(16.0f));

        // 2. 显示弹窗
        final PopupWindow popWin = new PopupWindow(filterView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The fourth constructor argument makes the popup focusable, so it receives key events
        // while shown.
        SensitiveApiGuard.showAsDropDownSafe(popWin, anchorView, 0, 0);

        // 3. 选中监听
        filterAdapter.setItemClickListener(itemIndex -> onQueryFieldSelected(popWin, curTaskStatusPosition, itemIndex));

        // 4. 关闭弹窗监听
        popWin.setOnDismissListener(() -> onPopupDismiss());

        // 点击蒙层关闭弹窗
        maskView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The mask takes every touch and closes the popup on ACTION_DOWN; returning true
                // stops touches from reaching the views behind it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    popWin.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Dismissing first fires onPopupDismiss, which restores the collapsed style. The position is
     * then saved for the tab the popup was opened for, and the label is read back through
     * getCurQueryField, which uses the saved entry for the currently selected tab.
     */
    private void onQueryFieldSelected(PopupWindow popWin, int taskStatusPos, int newQueryFieldPos) {


        // 1. 关闭弹窗
        popWin.dismiss();

        // 2. UI修改
        queryFieldHistoryPosList.set(taskStatusPos, newQueryFieldPos); // 记录位置
        // getCurQueryField returns null when the stored position or the selected index is out of
        // range; in that case the label keeps its old text.
        if (getCurQueryField() != null) {
            SafeCollections.setText(exposedFilterText, getCurQueryField().desc); // 修改文字
        }

        // 3. 通知筛选变化
        notifyFilterChanged();
    }

    private void onPopupDismiss() {

        switchExposedFilterUI(true);
    }

    /**
     * collapsed = true gives grey text and a down arrow, while false gives dark text and an up
     * arrow. A failure while setting them is only logged.
     */
    private void switchExposedFilterUI(boolean collapsed) {

        try {
            exposedFilterText.setTextColor(getResources().getColor(collapsed ? R.color.color_807979 : R.color.black_2C1F20)); // 字体颜色
            arrowIcon.setImageResource(collapsed ? R.drawable.down_arrow : R.drawable.up_arrow2); // 箭头暗/亮
        } catch (Exception e) {
            PLog.e(TAG, "switchExposedFilterUI error");
        }
    }

    @Override
    public void onClick(View v) {

        // Only the container is registered as a click source, so this check just filters by id.
        if (v.getId() == R.id.task_stats_container) {
            showQueryFieldPopup(v);
        }
    }

    /******************* 表格处理 ***********************/
    @Override
    public void onDone() {

        // Called through DoneCallback by the tab adapter. If the selected index is out of range it
        // returns without notifying; otherwise it updates the button and then notifies the
        // listener in both branches.
        int curTaskStatusPosition = filterAdapter.getSelectedIndex(); // 获取选中的位置
        PLog.i(TAG, "pageInfoList size:" + SafeCollections.size(pageInfoList) + ", mCurTaskStatusPosition: " + curTaskStatusPosition);
        if (SafeCollections.size(pageInfoList) <= curTaskStatusPosition) {
            return;
        }

        List<QueryField> queryFieldList = SafeCollections.get(pageInfoList, curTaskStatusPosition).queryFieldList;
        if (queryFieldList == null || SafeCollections.size(queryFieldList) == 0) {

            PLog.w(TAG, "queryFieldList is null or size is zero");
            SafeCollections.setVisibility(filterContainer, GONE);

            // Relayout after hiding the button so the space it used is given back.
            requestLayout();
        } else {

            SafeCollections.setVisibility(filterContainer, VISIBLE);

            // 展示文字修改
            if (getCurQueryField() != null) {
                SafeCollections.setText(exposedFilterText, getCurQueryField().desc); // 修改文字
            }
        }

        // 通知刷新数据
        notifyFilterChanged();
    }

    /******************** 指定页签筛选 ***********************/
    public void setFilterAndDoSearch(String tabName) {

        // Selection goes straight through a row only when every page has an attached row.
        // Otherwise, or if no row's pageCode equals tabName, the name is handed to the adapter as
        // pending.
        if (filterRecyclerView.getChildCount() == SafeCollections.size(pageInfoList) && SafeCollections.size(pageInfoList) != 0) {

            // 遍历 filterRecyclerView, 选中对应的tab
            for (int i = 0; i < filterRecyclerView.getChildCount(); i++) {

                View itemView = filterRecyclerView.getChildAt(i);
                TaskStatusAdapter.TaskStatusViewHolder holder = (TaskStatusAdapter.TaskStatusViewHolder) filterRecyclerView.getChildViewHolder(itemView);

                if (holder == null) {
                    continue;
                }

                if (SafeCollections.equals(tabName, (Object) holder.pageCode)) {
                    // Returning here skips the pending fallback below.
                    holder.selectTab(i);
                    return;
                }
            }
        }

        // 选中TaskStatusPage
        filterAdapter.setPendingTabName(tabName);
    }

    private void notifyFilterChanged() {

        // Does nothing when no listener has been set.
        Safe.ifPresent(filterCallback, ActionListener::onAction);
    }

    public String getCurTaskStatusCode() {

        PLog.i(TAG, "curTaskStatusCode: " + filterAdapter.getSelectedTabName());
        return filterAdapter.getSelectedTabName();
    }

    public QueryField getCurQueryField() {

        PageInfo curPageInfo = filterAdapter.getSelectedPageInfo();

        // Guards the history lookup: the selected index must have an entry, which it will not
        // before setPageInfoList or after the page count changed without a reset.
        if (filterAdapter.getSelectedIndex() >= SafeCollections.size(queryFieldHistoryPosList)) {
            PLog.e(TAG, "illegal params mCurTaskStatusPosition");
            return null;
        }

        /*
        选中的TabName关联的TaskStatusPage
        TaskStatusPage 关联的 mQueryFieldHistoryPosList
        通过index获取QueryField
         */
        if (curPageInfo != null && curPageInfo.queryFieldList != null) {

            // For example, a stored position of 2 on a page that now has 2 fields fails the check
            // below, and the method returns null.
            int idx = NullUnboxGuard.unboxInteger(SafeCollections.get(queryFieldHistoryPosList, filterAdapter.getSelectedIndex()));

            // 防止数据更新后, idx index >= pageInfoList.queryFiledList.size
            if (idx < SafeCollections.size(curPageInfo.queryFieldList)) {
                return SafeCollections.get(curPageInfo.queryFieldList, idx);
            }

        } else {
            PLog.i(TAG, "cur queryField is null");
        }

        return null;
    }

    public boolean hasNextPage() {

        PageInfo pageInfo = filterAdapter.getSelectedPageInfo();
        // True only when a page is selected and its isSupportTop flag is set.
        return pageInfo != null && pageInfo.isSupportTop;
    }

    public boolean hasPrevPage() {

        PageInfo pageInfo = filterAdapter.getSelectedPageInfo();
        // True only when a page is selected and its isShowTransCommunity flag is set.
        return pageInfo != null && pageInfo.isShowTransCommunity;

    }

    public PageInfo getCurPageInfo() {

        return filterAdapter.getSelectedPageInfo();
    }

    public boolean isLastPage() {
        // Returns the tab adapter's isInitialSelectionDone result unchanged.
        return filterAdapter.isInitialSelectionDone();
    }
}
