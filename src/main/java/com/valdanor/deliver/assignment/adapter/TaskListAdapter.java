/*
 * Shows task cards in a RecyclerView from a list the adapter owns. setTasks copies the caller's
 * list and rebinds every row, and onCreateViewHolder inflates one card layout per row.
 * onBindViewHolder passes each task, its position and the item count to the holder. The holder
 * fills the sender name, address and status text, shows the pick code and distance only when they
 * are non-empty, and hides the divider on the final card.
 */
package com.valdanor.deliver.assignment.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends RecyclerView.Adapter {

    /**
     * Replaced as a whole by setTasks and never edited in place; it starts empty, so getItemCount
     * returns 0 until the first setTasks call.
     */
    private List<TaskListResponse.TaskInfo> taskList;

    public TaskListAdapter() {
        this.taskList = new ArrayList<>();
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TaskViewHolder.create(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TaskViewHolder taskViewHolder = (TaskViewHolder) holder;
        // Skips binding when the position is past the end of the current list, for example
        // position 5 when the list holds 5 tasks; the holder's views then keep what they were last
        // bound to.
        if (SafeCollections.size(taskList) > position) {
            // The item count is passed so that the holder can tell whether this row is the last
            // card and hide its divider.
            taskViewHolder.bind(SafeCollections.get(taskList, position), position, getItemCount());
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(taskList);
    }

    public void setTasks(List<TaskListResponse.TaskInfo> list) {
        // The list is copied, so later changes the caller makes to its own list do not reach the
        // adapter; the argument must not be null, because the ArrayList copy constructor throws on
        // null.
        this.taskList = new ArrayList<>(list);
        // A full rebind is needed because the old list and the new list are never compared.
        notifyDataSetChanged();
    }

    public List<TaskListResponse.TaskInfo> getTasks() {
        // Returns the adapter's own copy, so any change made through it alters the displayed data
        // without any notify call.
        return taskList;
    }

    static class TaskViewHolder extends RecyclerView.ViewHolder {

        private TextView senderNameView;
        private TextView senderAddrView;
        private TextView pickCodeView;
        private TextView distanceView;
        private TextView statusView;
        private View dividerView;

        public TaskViewHolder(View itemView) {
            super(itemView);
            senderNameView = (TextView) itemView.findViewById(R.id.sender_name);
            senderAddrView = (TextView) itemView.findViewById(R.id.sender_address);
            statusView = (TextView) itemView.findViewById(R.id.status_view);
            pickCodeView = (TextView) itemView.findViewById(R.id.pick_code_view);
            distanceView = (TextView) itemView.findViewById(R.id.distance_text_view);
            dividerView = itemView.findViewById(R.id.divider_line);
        }

        public static TaskViewHolder create(LayoutInflater inflater, ViewGroup parent) {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // still passed so that the card's layout params are resolved against it.
            View itemView = inflater.inflate(R.layout.view_holder_community_task_card, parent, false);
            return new TaskViewHolder(itemView);
        }

        public void bind(TaskListResponse.TaskInfo task, int position, int size) {
            SafeCollections.setText(senderNameView, task.senderName);
            SafeCollections.setText(senderAddrView, task.senderAddrDetail);
            SafeCollections.setText(statusView, task.taskStatusDesc);
            // Each optional field sets its visibility in both branches, because a recycled holder
            // may still show the previous task's pick code or distance.
            if (!TextUtils.isEmpty(task.pickCode)) {
                // The code is shown wrapped in parentheses, so a pick code of A12 appears as
                // (A12).
                SafeCollections.setText(pickCodeView, "(" + task.pickCode + ")");
                pickCodeView.setVisibility(View.VISIBLE);
            } else {
                pickCodeView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(task.distanceDesc)) {
                SafeCollections.setText(distanceView, task.distanceDesc);
                distanceView.setVisibility(View.VISIBLE);
            } else {
                distanceView.setVisibility(View.GONE);
            }
            // The last card has no divider below it
            if (position == size - 1) {
                SafeCollections.setVisibility(dividerView, View.GONE);
            } else {
                // Both branches set the divider because a reused holder may have been the last
                // card before.
                SafeCollections.setVisibility(dividerView, View.VISIBLE);
            }
        }
    }
}
