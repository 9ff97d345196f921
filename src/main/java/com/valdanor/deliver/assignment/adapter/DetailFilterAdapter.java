/*
 * Shows child groups as selectable filter chips labelled with name and total, and tracks one
 * selected group. The selection is held as a ChildGroup reference but compared by groupName when
 * drawing, so a chip stays highlighted even when the list holds another object with the same name.
 * A chip tap stores the group, informs the OnGroupSelectedListener and redraws all chips.
 * selectGroup picks a group by name from code, without redrawing or notifying.
 */
package com.valdanor.deliver.assignment.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse.ChildGroup;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.pinduoduo.amui.flexibleview.FlexibleTextView;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class DetailFilterAdapter extends RecyclerView.Adapter {
    private List<ChildGroup> groups = new ArrayList<>();
    private ChildGroup selectedGroup = null;

    private OnGroupSelectedListener filterListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindFilterViewHolder((FilterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateFilterViewHolder(parent, viewType);
    }

    /**
     * Swaps the list without notifying RecyclerView, so callers refresh the view themselves; the
     * previous selection is kept.
     */
    public void setGroups(List<ChildGroup> groups) {
        this.groups = groups;
    }

    /**
     * Returns the first group only when it is non-null and marked isExpanded; an empty list or an
     * unexpanded first group gives null.
     */
    public ChildGroup findDefaultGroup() {
        if (SafeCollections.size(groups) > 0 && SafeCollections.get(groups, 0) != null && SafeCollections.get(groups, 0).isExpanded) {
            return SafeCollections.get(groups, 0);
        } else {
            return null;
        }
    }

    public List<TaskListResponse.ChildGroup> getGroups() {
        return groups;
    }

    public void setFilterListener(OnGroupSelectedListener filterListener) {
        this.filterListener = filterListener;
    }

    public FilterViewHolder onCreateFilterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.vh_building_agg_detail_filter, parent, false);
        return new FilterViewHolder(view);
    }

    public void onBindFilterViewHolder(FilterViewHolder holder, int position) {
        if (position < SafeCollections.size(groups)) {
            holder.bind(SafeCollections.get(groups, position));
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(groups);
    }

    /**
     * Selects the first group whose groupName equals the argument's, using TextUtils.equals, so
     * two null names also match. A null argument or no match returns false and leaves the earlier
     * selection in place. Neither the listener nor the view is updated.
     */
    public boolean selectGroup(ChildGroup groupName) {
        if (groupName == null) {
            return false;
        }
        String name = groupName.groupName;
        PLog.i("BuildingAggDetailFilterAdapter", "start doSelect: %s", name);
        for (int i = 0; i < SafeCollections.size(groups); i++) {
            ChildGroup childGroup = SafeCollections.get(groups, i);
            if (TextUtils.equals(childGroup.groupName, name)) {
                selectedGroup = childGroup;
                PLog.i("BuildingAggDetailFilterAdapter", "doSelect: %s, success", name);
                return true;
            }
        }
        return false;
    }

    public ChildGroup getSelectedGroup() {
        return selectedGroup;
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {

        private FlexibleTextView textView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            textView = (FlexibleTextView) itemView.findViewById(R.id.tv_action);
        }

        public void bind(ChildGroup group) {
            if (group == null) {
                return;
            }
            String groupName = group.groupName;
            int total = group.groupTotal;
            textView.setText(groupName + "栋/号(" + total + ")");
            // The selection is set before the listener runs, so getSelectedGroup already returns
            // the tapped group inside the callback; the full redraw then clears the highlight on
            // the previously selected chip.
            textView.setOnClickListener(v -> {
                selectedGroup = group;
                Safe.ifPresent(filterListener, listener -> listener.onGroupSelected(group));
                notifyDataSetChanged();
            });
            // Set on every bind because holders are recycled; otherwise a selected state left over
            // from another group would stay.
            textView.setSelected(selectedGroup != null && TextUtils.equals(group.groupName, selectedGroup.groupName));
        }

    }

    public interface OnGroupSelectedListener {
        void onGroupSelected(ChildGroup groupName);
    }
}
