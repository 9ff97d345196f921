/*
 * Renders a row of task-status tabs with counts, keeps exactly one tab marked selected, and can
 * preselect a tab by its status code. setPages swaps the data, stores a DoneCallback and resolves
 * any pending code to an index. The first bind of that index then selects it once. Selection state
 * lives in the adapter and is changed by the inner holders. Every click or programmatic select
 * ends by calling the callback, even when the tab was already selected.
 */
package com.valdanor.deliver.assignment.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.FilterEntity;
import com.valdanor.deliver.assignment.listener.DoneCallback;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskStatusAdapter extends RecyclerView.Adapter<TaskStatusAdapter.TaskStatusViewHolder> {
    List<FilterEntity.PageInfo> pages;

    /**
     * The TextView of the selected row while it is bound; it is used to clear the old highlight
     * when another tab is chosen.
     */
    private TextView selectedView;

    private Context context;

    private String selectedTabName;

    private DoneCallback selectionListener;

    /**
     * Together with pendingIndex this forms a one-shot preselection; pendingIndex stays 0 when no
     * code matches, so the first tab is selected on its first bind.
     */
    private boolean initialSelectionDone;

    private int pendingIndex;

    private String pendingTabName;

    public TaskStatusAdapter(Context context) {
        this.pages = new ArrayList<>();
        this.initialSelectionDone = false;
        this.pendingIndex = 0;
        this.pendingTabName = "";
        this.context = context;
        // -1 means nothing selected yet; getSelectedIndex reports it as 0.
        this.selectedIndex = -1;
    }

    public void setPages(List<FilterEntity.PageInfo> pages, DoneCallback listener) {
        this.pages = pages;
        selectionListener = listener;
        notifyDataSetChanged();
        // Runs right after the refresh is requested and before the rows bind, so pendingIndex is
        // already set when the matching position binds.
        resolvePendingTab();
    }

    @NonNull
    @Override
    public TaskStatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.assignment_task_status_item2, parent, false);
        return new TaskStatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TaskStatusViewHolder holder, int position) {
        if (SafeCollections.size(pages) > position) {
            holder.bindPage(SafeCollections.get(pages, position), position);
            // E.g. a pending code matching index 2 sets pendingIndex to 2; the first bind of
            // position 2 calls selectTab(2) and fires the callback. The flag stops later rebinds
            // or page lists from reselecting.
            if (position == pendingIndex && !initialSelectionDone) {
                initialSelectionDone = true;
                holder.selectTab(pendingIndex);
            }
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(pages);
    }

    public class TaskStatusViewHolder extends RecyclerView.ViewHolder {
        public TextView tabView;

        public String pageCode;
        public String pageName;

        public TaskStatusViewHolder(@NonNull View itemView) {
            super(itemView);
            pageName = "";
            tabView = itemView.findViewById(R.id.content_info);
            // Posting defers the measurement until after layout, when getWidth returns the real
            // width.
            tabView.post(() -> updateTabWidth());
        }

        private void updateTabWidth() {
            int width = tabView.getWidth();
            // E.g. a 1080 px wide display with 56 dp = 168 px gives (1080 − 168) / 4 = 228;
            // narrower tabs are widened to 228 px and wider ones are left alone.
            int maxWidth = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(56)) / 4;
            if (width < maxWidth) {
                tabView.setWidth(maxWidth);
            }
        }

        public void bindPage(final FilterEntity.PageInfo page, final int position) {
            pageCode = page.taskStatusCode;
            pageName = page.taskStatusDesc;
            setTabText(page.taskStatusDesc, page.taskCount);
            // Holders are recycled, so the highlight and selectedView are derived from
            // selectedIndex on every bind; a view that moved away from the selected position is
            // released from selectedView.
            tabView.setSelected(position == selectedIndex);
            if (position == selectedIndex) {
                selectedView = tabView;
            } else if (selectedView == tabView) {
                selectedView = null;
            }
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time and is refreshed when the holder is
                    // rebound.
                    selectTab(position);
                }
            });

            if (getItemCount() != 0 && position == getItemCount()) {
                PLog.i("TaskStatusAdapter", "select tab is ready");
            }
        }

        /**
         * Uses the name from the last bind and keeps the label format of setTabText.
         */
        public void setCount(String count) {
            setTabText(pageName, count);
        }

        private void setTabText(String text, String count) {
            if (tabView == null) {
                PLog.e("TaskStatusAdapter", "itemContentTv is null");
                return;
            }
            // A count of "5" shows as "text(5)"; an empty count or "0" shows the text alone.
            String countText = (TextUtils.isEmpty(count) || TextUtils.equals(count, "0")) ? "" : "(" + count + ")";
            SafeCollections.setText(tabView, text + countText);
        }


        public void selectTab(int position) {
            // Reselecting the current tab only fires the callback.
            if (selectedIndex == position) {
                selectionListener.onDone();
                return;
            }
            selectedIndex = position;
            // Stores the status code, not the display name, despite the getter's name.
            selectedTabName = pageCode;
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            tabView.setSelected(true);
            selectedView = tabView;
            selectionListener.onDone();
        }
    }

    public String getSelectedTabName() {
        return selectedTabName;
    }

    private int selectedIndex;

    public int getSelectedIndex() {
        // Clamps -1 and any index past a shrunk list to 0.
        if (selectedIndex >= 0 && selectedIndex < SafeCollections.size(pages)) {
            return selectedIndex;
        } else {
            return 0;
        }
    }

    public FilterEntity.PageInfo getSelectedPageInfo() {
        // Null only when there are no pages; otherwise the clamped index makes the lookup stay in
        // range.
        if (SafeCollections.size(pages) == 0) {
            return null;
        }

        return SafeCollections.get(pages, getSelectedIndex());
    }

    /**
     * Takes effect on the next setPages or resolvePendingTab call.
     */
    public void setPendingTabName(String tabName) {
        pendingTabName = tabName;
    }

    public void resolvePendingTab() {
        // An empty string means nothing is pending.
        if (SafeCollections.equal(pendingTabName, (Object) "")) {
            return ;
        }

        for (int index = 0; index < SafeCollections.size(pages); ++index) {
             // Matches on taskStatusCode and clears the code once it is found; if nothing matches,
             // the code stays pending for the next page list.
             if (SafeCollections.equal(pendingTabName, (Object) SafeCollections.get(pages, index).taskStatusCode)) {
                 pendingIndex = index;
                 pendingTabName = "";
             }
        }
    }

    public boolean isInitialSelectionDone() {
        return initialSelectionDone;
    }
}
