/*
 * Variant of the page component for use inside a tab: it hides the filter bar, loads tasks
 * straight away instead of fetching the filter tab list, and reloads the list when a process-done
 * message arrives. Refresh always goes to the presenter and bypasses the parent's batch-mode
 * branch. Its extra message subscription is added in initData and removed in unregisterReceiver.
 */
package com.valdanor.deliver.assignment.mall.component;

import android.text.TextUtils;
import android.view.View;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.mall.ui.MallAssignmentActivity;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.Message2;

import java.util.Arrays;

public class MallAssignmentTabComponent extends MallAssignmentPageComponent {
    public static PatchInvoker patchInvoker;

    @Override
    public void initData() {
        if (PatchProxy.invoke(this, patchInvoker, false, 382).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "initData");
        // Tab pages hide the filter bar and load tasks directly. They never call
        // super.initData, so the sort/filter tab list is not requested.
        this.filterView.setVisibility(View.GONE);
        this.filterView.terminalMode = true;
        this.taskPresenter.loadTasks(true);
        // This is registered in addition to the resume message that the parent's createView
        // already subscribes to.
        MessageCenter.getInstance().register(this, Arrays.asList(MallAssignmentActivity.processDoneMessage));
    }

    @Override
    public void onReceive(Message2 message) {
        if (PatchProxy.invokeWithArgs(new Object[]{message}, this, patchInvoker, false, 384).handled) {
            return;
        }
        // The parent runs first, so the resume message is still handled here.
        super.onReceive(message);
        if (TextUtils.equals(message.name, MallAssignmentActivity.processDoneMessage)) {
            PLog.i("Mall.MallAssignmentPageComponent", "receive mall_process_advance_to_done, refresh current task list");
            this.taskPresenter.loadTasks(true);
        }
    }

    @Override
    public void onRefresh() {
        if (PatchProxy.invoke(this, patchInvoker, false, 388).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "onRefresh");
        // Unlike the parent, this never checks batch mode and never re-requests filter data.
        this.taskPresenter.loadTasks(true);
    }

    @Override
    public void unregisterReceiver() {
        if (PatchProxy.invoke(this, patchInvoker, false, 390).handled) {
            return;
        }
        super.unregisterReceiver();
        MessageCenter.getInstance().unregister(this, Arrays.asList(MallAssignmentActivity.processDoneMessage));
    }

    @Override
    public boolean isTabComponent() {
        // Tells MallTaskCardAdapter that cards are shown inside a tab.
        return true;
    }
}
