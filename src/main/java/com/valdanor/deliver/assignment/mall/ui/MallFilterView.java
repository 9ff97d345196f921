/*
 * Shows task-status tabs as a horizontal list driven by TaskStatusAdapter and answers
 * TaskStatusProvider queries from it. setData passes the tab items to the adapter along with this
 * view as the DoneCallback, and each onDone from the adapter is forwarded to the ActionListener
 * set through setFilterChangeListener. The current status is the adapter's selected index, or
 * TERMINAL's value while terminalMode is true, and the waiting checks compare that value to the
 * TaskStatus values.
 */
package com.valdanor.deliver.assignment.mall.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.TabListResponse;
import com.valdanor.deliver.assignment.listener.ActionListener;
import com.valdanor.deliver.assignment.listener.DoneCallback;
import com.valdanor.deliver.assignment.mall.adapter.TaskStatusAdapter;
import com.valdanor.deliver.assignment.mall.constant.TaskStatus;
import com.valdanor.deliver.assignment.ui.ItemSpaceDecoration;
import com.valdanor.foundation.basekit.functional.Safe;

import java.util.List;

public class MallFilterView extends ConstraintLayout implements DoneCallback, TaskStatusProvider {
    RecyclerView recyclerView;
    TaskStatusAdapter filterAdapter;

    /** 为 true 时当前状态固定为终止状态 */
    public boolean terminalMode = false;

    private Context context;
    protected ActionListener filterListener;

    public MallFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MallFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // attachToRoot is true, so the inflated children become children of this view and the
        // findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.mall_assignment_filter_view, this, true);
        recyclerView = findViewById(R.id.list);

        filterAdapter = new TaskStatusAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(filterAdapter);
        recyclerView.addItemDecoration(new ItemSpaceDecoration());
    }

    public void setFilterChangeListener(ActionListener filterListener) {
        this.filterListener = filterListener;
    }

    public void setData(List<TabListResponse.TabItem> list) {
        // Passing this as the DoneCallback is what lets the adapter trigger onDone and so the
        // filter listener.
        filterAdapter.setData(list, this);
    }

    @Override
    public int getCurrentTaskStatus() {
        if (terminalMode) {
            return TaskStatus.TERMINAL.getValue();
        }
        // The selected index is returned as the status value, so isWaitingPick and isWaitingCheck
        // only match when the tab order lines up with the TaskStatus values.
        return filterAdapter.getSelectedIndex();
    }

    @Override
    public boolean isWaitingPick() {
        if (terminalMode) {
            // Returns false directly instead of comparing TERMINAL's value, so terminal mode
            // reports false whatever the enum numbers are.
            return false;
        }
        return TaskStatus.WAIT_PICK.getValue() == getCurrentTaskStatus();
    }

    @Override
    public boolean isWaitingCheck() {
        if (terminalMode) {
            return false;
        }
        return TaskStatus.WAIT_CHECK.getValue() == getCurrentTaskStatus();
    }

    @Override
    public void onDone() {
        dispatchFilterChange();
    }

    private void dispatchFilterChange() {
        // filterListener stays null until setFilterChangeListener runs, so the call goes through
        // Safe.ifPresent.
        Safe.ifPresent(filterListener, ActionListener::onAction);
    }

    public boolean hasSelectedItems() {
        // Answers from the adapter's auto-selection flag, not from the current index.
        return filterAdapter.isAutoSelected();
    }
}
