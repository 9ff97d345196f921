/*
 * Lays out the child groups of one GroupInfo as cells, keeping a long list behind a toggle cell.
 * setGroupInfo stores the group and calls refreshItems, which rebuilds the mixed items list. In
 * that list, ChildGroup entries become name and total cells, and an Integer entry stands for the
 * toggle cell and is also its view type. Tapping the toggle flips the shared groupInfo.isFolded
 * flag and rebuilds the list. Tapping a child cell hands the group and the child to the
 * OnChildClickListener.
 */
package com.valdanor.deliver.assignment.adapter;

import android.support.annotation.NonNull;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter2.BuildAggregateViewBinder;
import com.valdanor.deliver.assignment.entity.TaskListResponse.ChildGroup;
import com.valdanor.deliver.assignment.entity.TaskListResponse.GroupInfo;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class BuildingAggAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes that are also stored as Integer entries in items; they must differ from 0,
     * the type getItemViewType gives child cells.
     */
    private static final int VT_SHOW_ALL = 1000;
    private static final int VT_SHOW_LESS = 2000;

    private List<ChildGroup> childGroups = new ArrayList<>();
    private GroupInfo groupInfo;

    /**
     * Display list rebuilt by refreshItems: ChildGroup objects, plus at most one Integer toggle
     * marker at the end.
     */
    private List<Object> items = new ArrayList<>();

    private OnChildClickListener clickListener;
    private BuildAggregateViewBinder.DetailClosedListener dataSource;

    public BuildingAggAdapter(BuildAggregateViewBinder.DetailClosedListener dataSource,
                              OnChildClickListener listener) {
        this.dataSource = dataSource;
        this.clickListener = listener;
    }

    /**
     * The argument must not be null, since its child list is read at once. When the new group has
     * no child list, childGroups keeps its current contents.
     */
    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
        if (this.groupInfo.childGroupList != null) {
            childGroups = this.groupInfo.childGroupList;
        }
        refreshItems();
    }

    /**
     * Rebuilds items from childGroups and the fold flag, then redraws everything; a null groupInfo
     * leaves the list empty. Example: 11 children, not folded, give nine child cells plus the
     * show-all cell. Exactly 10 give all ten with no toggle. Folded, every child is followed by
     * the show-less cell.
     */
    public void refreshItems() {
        items.clear();
        if (groupInfo != null) {
            if (!groupInfo.isFolded) {
                // More than ten children: show the first nine and a "show all" cell
                if (SafeCollections.size(childGroups) > 10) {
                    // Copying subList(0, 9) into a new list means the following add cannot write
                    // through into childGroups.
                    items = new ArrayList<>(childGroups.subList(0, 9));
                    items.add(VT_SHOW_ALL);
                } else {
                    items.addAll(childGroups);
                }
            } else {
                items.addAll(childGroups);
                items.add(VT_SHOW_LESS);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both toggle types inflate the same layout; only the holder class differs, and with it
        // the label and the click action.
        if (viewType == VT_SHOW_ALL) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.vh_building_show_all, parent, false);
            return new ShowAllViewHolder(view);
        } else if (viewType == VT_SHOW_LESS) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.vh_building_show_all, parent, false);
            return new ShowLessViewHolder(view);
        } else {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.vh_building_item, parent, false);
            return new ChildGroupViewHolder(view);
        }
    }

    /**
     * Binds only when the position lies inside items and the entry fits the holder; a child holder
     * paired with a non-ChildGroup entry is left untouched.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (SafeCollections.size(items) > position) {
            Object object = SafeCollections.get(items, position);
            if (holder instanceof ChildGroupViewHolder && object instanceof ChildGroup) {
                ((ChildGroupViewHolder) holder).bind((ChildGroup) object);
            } else if (holder instanceof ShowAllViewHolder) {
                ((ShowAllViewHolder) holder).bind();
            } else if (holder instanceof ShowLessViewHolder) {
                ((ShowLessViewHolder) holder).bind();
            }
        }
    }

    @Override
    public int getItemCount() {
        return SafeCollections.size(items);
    }

    @Override
    public int getItemViewType(int position) {
        // Integer entries are the view types of the "show all" / "show less" cells
        if (SafeCollections.get(items, position) instanceof Integer) {
            // The stored marker unboxes to VT_SHOW_ALL or VT_SHOW_LESS, which onCreateViewHolder
            // maps back to a toggle holder; every other entry is type 0, a child cell.
            return NullUnboxGuard.unboxInteger((Integer) SafeCollections.get(items, position));
        } else {
            return 0;
        }
    }

    public class ChildGroupViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView countView;

        public ChildGroupViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_item);
            countView = (TextView) itemView.findViewById(R.id.tv_item_count);
            // Text shrinks from 14 (or 16) down to 5 dip in steps of 1. An
            // invalid configuration throws, so the failure is only logged and the view keeps a
            // fixed text size.
            try {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameView, 5, 14, 1, TypedValue.COMPLEX_UNIT_DIP);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(countView, 5, 16, 1, TypedValue.COMPLEX_UNIT_DIP);
            } catch (Exception e) {
                PLog.e("BuildingAggAdapter", Log.getStackTraceString(e));
            }
        }

        /**
         * Each bind replaces the click listener, so a recycled view reports the child it now
         * shows. The click reads groupInfo at tap time, not at bind time.
         */
        public void bind(ChildGroup childGroup) {
            if (childGroup == null) {
                return;
            }
            SafeCollections.setText(nameView, childGroup.groupName + "栋/号");
            SafeCollections.setText(countView, String.valueOf(childGroup.groupTotal) + "单");
            itemView.setOnClickListener(v -> {
                if (groupInfo == null) {
                    PLog.e("BuildingAggAdapter", "groupInfo is null");
                    return;
                }
                if (clickListener != null) {
                    clickListener.onChildClick(groupInfo, childGroup);
                }
            });
        }
    }

    /**
     * Toggle cell shown after nine children: tapping sets isFolded to true, so refreshItems lists
     * every child followed by the show-less cell.
     */
    public class ShowAllViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        public ShowAllViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tv_item);
        }

        public void bind() {
            SafeCollections.setText(label, "查看\n全部");
            itemView.setOnClickListener(v -> {
                if (groupInfo != null) {
                    groupInfo.isFolded = true;
                }
                refreshItems();
            });
        }
    }

    /**
     * Toggle cell shown after the full list: tapping clears isFolded, which returns to nine
     * children plus show-all when there are more than ten.
     */
    public class ShowLessViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        public ShowLessViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tv_item);
        }

        public void bind() {
            SafeCollections.setText(label, "收起");
            itemView.setOnClickListener(v -> {
                if (groupInfo != null) {
                    groupInfo.isFolded = false;
                }
                refreshItems();
            });
        }
    }

    public interface OnChildClickListener {
        void onChildClick(GroupInfo group, ChildGroup childGroup);
    }
}
