/*
 * Shows a row of status tabs from a TabListResponse and tracks which tab is selected. setData
 * replaces the items and the DoneCallback, then asks the RecyclerView to rebind. The first time
 * the position in defaultIndex is bound, onBindViewHolder selects that tab automatically.
 * selectedTab holds the highlighted TextView and selectedIndex holds the selected item's code. A
 * tap or the automatic select updates both, then calls the DoneCallback. A method that calls
 * PatchProxy returns early with PatchProxy's result when that result is marked handled.
 */
package com.valdanor.deliver.assignment.mall.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.listener.DoneCallback;
import com.valdanor.deliver.assignment.entity.TabListResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskStatusAdapter extends RecyclerView.Adapter<TaskStatusAdapter.TaskTabHolder> {
    public static PatchInvoker patchRedirect;
    private Context context;
    private List<TabListResponse.TabItem> items;
    private DoneCallback tabListener;
    private TextView selectedTab;
    /**
     * Starts at -1. After a select, it holds the selected item's code, copied from the holder's
     * position field, not a list index.
     */
    private int selectedIndex;
    /**
     * Set once the default tab has been selected on bind, so later rebinds, including those after
     * setData, do not select it again.
     */
    private boolean autoSelected;
    private int defaultIndex;

    public TaskStatusAdapter(Context context) {
        if (PatchProxy.invokeWithArgs(new Object[]{context}, this, patchRedirect, false, 364).handled)
            return;
        items = new ArrayList<>();
        selectedIndex = -1;
        autoSelected = false;
        defaultIndex = 0;
        this.context = context;
    }

    public void setData(final List<TabListResponse.TabItem> items, DoneCallback tabListener) {
        if (PatchProxy.invokeWithArgs(new Object[]{items, tabListener}, this, patchRedirect, false, 371).handled)
            return;
        this.items = items;
        this.tabListener = tabListener;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TaskTabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PatchResult patchResult =
                PatchProxy.invokeWithArgs(new Object[]{parent, Integer.valueOf(viewType)}, this, patchRedirect, false, 376);
        if (patchResult.handled)
            return (TaskTabHolder) patchResult.result;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.assignment_task_status_item2, parent, false);
        return new TaskTabHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TaskTabHolder holder, int position) {
        if (PatchProxy.invokeWithArgs(new Object[]{holder, Integer.valueOf(position)}, this, patchRedirect, false, 377).handled)
            return;
        if (SafeCollections.size(items) > position) {
            holder.bind(SafeCollections.get(items, position), position);
            // With defaultIndex 0, the first bind of position 0 calls select, which invokes
            // tabListener.onDone. items starts empty, so no bind can happen before setData
            // supplies the listener.
            if (position == defaultIndex && !autoSelected) {
                autoSelected = true;
                holder.select(defaultIndex);
            }
        }
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult =
                PatchProxy.invoke(this, patchRedirect, false, 378);
        if (patchResult.handled)
            return ((Integer) patchResult.result).intValue();
        return SafeCollections.size(items);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isAutoSelected() {
        return autoSelected;
    }

    public class TaskTabHolder extends RecyclerView.ViewHolder {
        public PatchInvoker patchRedirect;
        public int position;
        public String tag;
        public TextView tabView;

        public TaskTabHolder(View itemView) {
            super(itemView);
            if (PatchProxy.invokeWithArgs(new Object[]{TaskStatusAdapter.this, itemView}, this, patchRedirect, false, 387).handled)
                return;
            tag = "";
            tabView = (TextView) itemView.findViewById(R.id.tv_item_tab);
            // Posted so the check runs later from the view's queue, after the view has had a
            // chance to be laid out; before layout, getWidth returns 0.
            tabView.post(() -> ensureMinWidth());
        }

        private void ensureMinWidth() {
            if (PatchProxy.invoke(this, patchRedirect, false, 398).handled)
                return;
            int viewWidth = tabView.getWidth();
            // Sizes tabs for four across the display minus a fixed margin. For example, with a
            // display width of 1080 and dip2px(56) returning 168, minWidth is (1080 - 168) / 4 =
            // 228, so a narrower tab is widened to 228.
            int minWidth = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(56)) / 4;
            if (viewWidth < minWidth) {
                tabView.setWidth(minWidth);
            }
        }

        public void bind(TabListResponse.TabItem item, final int index) {
            if (PatchProxy.invokeWithArgs(new Object[]{item, Integer.valueOf(index)}, this, patchRedirect, false, 392).handled)
                return;
            // position holds the item's code, not the adapter position. select copies it into
            // selectedIndex, which is why the check below compares codes.
            this.position = item.code;
            SafeCollections.setText(tabView, item.desc);
            // A tab shows as selected only after some tab has been selected and this item's code
            // matches. This resets the highlight when a recycled view is rebound to another item.
            boolean isSelected = selectedTab != null && item.code == selectedIndex;
            tabView.setSelected(isSelected);
            if (isSelected) {
                selectedTab = tabView;
            }
            tabView.setOnClickListener(new View.OnClickListener() {
                public PatchInvoker patchRedirect;

                @Override
                public void onClick(View v) {
                    if (PatchProxy.invokeWithArgs(new Object[]{v}, this, patchRedirect, false, 375).handled)
                        return;
                    select(index);
                }
            });
            if (getItemCount() != 0 && index == getItemCount() - 1) {
                PLog.i("Mall.MallTaskStatusAdapter", "select tab is ready");
            }
        }

        public void select(int index) {
            if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(index)}, this, patchRedirect, false, 395).handled)
                return;
            tabView.setSelected(true);
            // Clears the highlight on the previously selected TextView, skipping it when it is the
            // view just highlighted.
            if (selectedTab != null && selectedTab != tabView) {
                selectedTab.setSelected(false);
            }
            selectedTab = tabView;
            selectedIndex = position;
            tabListener.onDone();
        }
    }
}
