/*
 * Lets the user pick packages (task items) of one community from a paged list and returns the
 * choice through PackageSelectListener. setData must run before the view is built, because
 * createView calls bindListeners, which uses the presenter that setData creates and asks it for
 * the first page. Each loaded page marks the preselected tasks it contains as selected and drops
 * them from the preselected list. Confirming returns the tasks still in that list plus the
 * presenter's selected tasks.
 */
package com.valdanor.deliver.assignment.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter2.CommunityTaskCardViewBinder;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.viewmodel.CommunityTaskPresenter;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.foundation.uikit.dialog.BaseDialog;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AddPackagesDialog extends BaseDialog implements View.OnClickListener, CommunityTaskPresenter.TaskListCallback, LoadMoreAdapter.OnLoadMoreListener, MessageReceiver {
    private RecyclerView packagesList;
    private Button confirmButton;
    private ImageView closeButton;
    private LoadMoreAdapter adapter;
    private PackageSelectListener listener;
    private CommunityTaskPresenter presenter;
    /**
     * Holds preselected tasks that no loaded page has matched yet; onTaskListLoaded shrinks it as
     * matches appear, and onClick passes on whatever remains.
     */
    private List<TaskListResponse.TaskInfo> preselectedTasks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.station_dialog);

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_add_packages, container, false);

        packagesList = view.findViewById(R.id.packages_list);
        adapter = new LoadMoreAdapter();
        //绑定任务条目的viewbinder
        adapter.register(TaskListResponse.TaskInfo.class, new CommunityTaskCardViewBinder());
        adapter.attachRecyclerView(packagesList);
        packagesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        packagesList.setAdapter(adapter);

        confirmButton = view.findViewById(R.id.confirm);
        closeButton = view.findViewById(R.id.btn_close);
        bindListeners();
        return view;
    }

    /**
     * Registers as the presenter's callback before calling refresh so the first page reaches
     * onTaskListLoaded; presenter is still null here unless setData ran first.
     */
    private void bindListeners() {
        adapter.setLoadMoreListener(this);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        presenter.setCallback(this);
        presenter.refresh();
    }

    /**
     * Copies the list so the removals in onTaskListLoaded leave the caller's list untouched; a
     * null list throws in the ArrayList constructor.
     */
    public void setData(String communityName, PackageSelectListener listener, List<TaskListResponse.TaskInfo> preselectedTasks){
        presenter = new CommunityTaskPresenter(communityName, getActivity());
        this.listener = listener;
        this.preselectedTasks = new ArrayList<>(preselectedTasks);
    }


    @Override
    public void onLoadMore() {
        presenter.loadMore();
    }

    @Override
    public void onTaskListLoaded(HashMap<Long, TaskListResponse.TaskInfo> taskInfoMap, List<TaskListResponse.TaskInfo> list,
                                 boolean hasNext, boolean reset, int[] insertRange, int groupTotal) {
        TransCommunityActivity.groupTotal = groupTotal;
        // Example: preselected ids 5 and 9, and the page map holds 5. Item 5 gets
        // isSelectedToTrans, 5 leaves the list, and 9 waits for a later page. The iterator's
        // remove avoids a ConcurrentModificationException.
        try {
            Iterator<TaskListResponse.TaskInfo> iterator = preselectedTasks.iterator();
            while (iterator.hasNext()) {
                TaskListResponse.TaskInfo taskInfo = iterator.next();
                if (taskInfoMap.containsKey(taskInfo.taskId)) {
                    taskInfoMap.get(taskInfo.taskId).isSelectedToTrans = true;
                    PLog.i("AddPackageDialog", "pre selected taskInfo id: " + taskInfo.taskId);
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            // A failure while marking is only logged; the page is still shown below.
            PLog.e("AddPackageDialog", Log.getStackTraceString(e));
        }

        adapter.setItems(list);
        // A reset redraws everything. Otherwise insertRange[0] is the first new position and
        // insertRange[1] the number of new items, e.g. [20, 10] for ten rows added after twenty.
        if (reset) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(insertRange[0], insertRange[1]);
        }
        // Load more stays enabled only while the presenter reports another page.
        adapter.finishLoading(true);
        adapter.setLoadMoreEnabled(hasNext);
    }

    @Override
    public void onUpdated() {
        // Ends the load-more state with false, where a loaded page passes true.
        adapter.finishLoading(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.confirm) {
            // Tasks never matched on a loaded page come first, then the presenter's selections;
            // listener is set only by setData, so without it this throws.
            List<TaskListResponse.TaskInfo> taskInfos = new ArrayList<>(preselectedTasks);
            taskInfos.addAll(presenter.getSelectedTasks());
            listener.onPackagesSelected(taskInfos);
            dismissAllowingStateLoss();
        } else if (view.getId() == R.id.btn_close) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onReceive(Message2 message2) {

    }

    public interface PackageSelectListener {
        void onPackagesSelected(List<TaskListResponse.TaskInfo> taskInfos);
    }
}
