/*
 * Renders group header rows for TaskListResponse.GroupInfo items, each showing the group's name,
 * its total and an expand arrow, plus either a rename entry or a select checkbox as chosen by the
 * shared static hideActions flag. The overrides a and b cast and forward to bindHolder and
 * createHolder. bindHolder hands the adapter's two listeners to the holder before binding the
 * GroupInfo. Taps report expand requests and selection changes to those listeners. Renaming posts
 * to the server and, on success, writes the new name back into the GroupInfo.
 */
package com.valdanor.deliver.assignment.adapter2;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.FilterAdapter;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.ui.dialog.GroupNameInputDialog;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Collections;
import java.util.HashMap;

public class GroupTitleAdapter extends a.a.a.c {
    // 为 true 时隐藏改名入口，显示选择按钮
    public static boolean hideActions;
    private GroupToggleListener toggleListener;
    private GroupSelectListener selectListener;

    @Override
    public void a(RecyclerView.ViewHolder holder, Object o) {
        bindHolder((GroupViewHolder) holder, (TaskListResponse.GroupInfo) o);
    }

    @Override
    public RecyclerView.ViewHolder b(LayoutInflater inflater, ViewGroup group) {
        return createHolder(inflater, group);
    }

    public GroupTitleAdapter(GroupToggleListener toggleListener, GroupSelectListener selectListener) {
        this.toggleListener = toggleListener;
        this.selectListener = selectListener;
    }

    public GroupViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.group_title, parent, false);
        return new GroupViewHolder(view);
    }

    public void bindHolder(GroupViewHolder holder, TaskListResponse.GroupInfo data) {
        // Listeners are set again on each bind because holders are recycled; the click handlers
        // read these holder fields at click time, not at bind time.
        holder.setListeners(toggleListener, selectListener);
        holder.bindGroup(data);
    }

    /**
     * 分组标题展开/收起监听
     */
    public interface GroupToggleListener {
        void onGroupToggled(String groupName, boolean expanded);
    }

    public interface GroupSelectListener {
        void onSelectChanged(TaskListResponse.GroupInfo groupInfo);
    }

    protected class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView countView;
        private ImageView arrowView;
        private View headerDivider;
        private FrameLayout actionContainer;
        private View selectButton;
        private ImageView checkView;
        private View expandView;
        private GroupToggleListener collapseListener;
        private GroupSelectListener selectListener;

        public GroupViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tv_group_name);
            countView = itemView.findViewById(R.id.tv_group_count);
            arrowView = itemView.findViewById(R.id.iv_up_down);
            expandView = itemView.findViewById(R.id.tv_expand);
            headerDivider = itemView.findViewById(R.id.header_divider);

            actionContainer = itemView.findViewById(R.id.group_action);
            selectButton = itemView.findViewById(R.id.btn_filter);
            checkView = itemView.findViewById(R.id.iv_check);
        }

        public void setListeners(GroupToggleListener collapseListener, GroupSelectListener selectListener) {
            this.collapseListener = collapseListener;
            this.selectListener = selectListener;
        }

        public void bindGroup(TaskListResponse.GroupInfo groupInfo) {
            // The top row has no divider above it; every other row shows one.
            if (isTopItem()) {
                SafeCollections.setVisibility(headerDivider, View.GONE);
            } else {
                SafeCollections.setVisibility(headerDivider, View.VISIBLE);
            }

            SafeCollections.setText(nameView, groupInfo.groupName);
            SafeCollections.setText(countView, groupInfo.groupTotal + "");

            // The arrow follows isExpanded at bind time: down when expanded, up when collapsed.
            if (groupInfo.isExpanded) {
                arrowView.setImageResource(R.drawable.down_arrow);
            } else {
                arrowView.setImageResource(R.drawable.up_arrow);
            }

            // Handlers are replaced on every bind so they capture this row's groupInfo rather than
            // the one from the holder's previous row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the arrow flips here; isExpanded is left as it was, and the listener
                    // receives the requested state. For example, expanded true switches to the up
                    // arrow and calls onGroupToggled(name, false). A later rebind redraws the
                    // arrow from whatever isExpanded then holds.
                    if (groupInfo.isExpanded) {
                        arrowView.setImageResource(R.drawable.up_arrow);
                    } else {
                        arrowView.setImageResource(R.drawable.down_arrow);
                    }

                    if (collapseListener != null) {
                        collapseListener.onGroupToggled(groupInfo.groupName, !groupInfo.isExpanded);
                    }
                }
            });

            // The rename container and the select button are always opposite: one is visible while
            // the other is gone.
            actionContainer.setVisibility(hideActions ? View.GONE : View.VISIBLE);
            actionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRenameDialog(groupInfo);
                }
            });

            SafeCollections.setVisibility(selectButton, hideActions ? View.VISIBLE : View.GONE);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 设置选择状态
                    groupInfo.isSelected = !groupInfo.isSelected;
                    // The GroupInfo is changed in place, so the listener and later binds see the
                    // new value; false becomes true, the check turns selected, and the same object
                    // goes to onSelectChanged.
                    checkView.setSelected(groupInfo.isSelected);
                    // 通知监听
                    if (selectListener != null) {
                        selectListener.onSelectChanged(groupInfo);
                    }
                }
            });
            // Sets the check state from the data on every bind so a recycled holder does not show
            // the previous row's selection.
            checkView.setSelected(groupInfo.isSelected);

        }

        /**
         * Position 0 is always top. If a() returns a FilterAdapter that reports a next page,
         * position 1 also counts as top. getAdapterPosition is read at call time, so the answer
         * can change after the list shifts.
         */
        public boolean isTopItem() {
            a.a.a.e adapter = GroupTitleAdapter.this.a();
            if (adapter instanceof FilterAdapter) {
                FilterAdapter filterAdapter = (FilterAdapter) adapter;
                if (filterAdapter.isHasNextPage() && getAdapterPosition() == 1)
                    return true;
            }
            return getAdapterPosition() == 0;
        }

        private void showRenameDialog(TaskListResponse.GroupInfo groupInfo) {
            GroupNameInputDialog dialog = new GroupNameInputDialog();
            // The dialog opens prefilled with the current name and accepts at most 16 characters.
            dialog.setInputText(groupInfo.groupName).setTitleText("修改小区名称").setConfirmText("确认").setMaxLength(16).setHintText("请输入小区名称").setConfirmListener(new GroupNameInputDialog.OnConfirmListener() {
                @Override
                public void onConfirm(final String newName, final GroupNameInputDialog confirmDialog) {
                    // Rapid repeat confirms are already dropped by the dialog's own click
                    // handler (Debounce), which calls this within the same tap.
                    // Empty input is rejected locally and no request is sent. A name of only
                    // spaces is not empty and is sent.
                    if (TextUtils.isEmpty(newName)) {
                        ToastUtil.showTextInContext(itemView.getContext(), "输入内容为空，提交失败");
                        return;
                    }

                    // The old name goes as a one-element list, and the server renames that single
                    // group to newName.
                    HashMap<String, Object> params = new HashMap<>();
                    SafeCollections.put(params,"action", "rename");
                    SafeCollections.put(params,"old_community_name_list", Collections.singletonList(groupInfo.groupName));
                    SafeCollections.put(params,"new_community_name", newName);

                    // All three callbacks show a toast through the row's context; none of them
                    // resets the typed input.
                    HttpUtils.postJsonObject("/api/logistics_roubaix/task/community/name",
                            "", params, new EntityCallback<BaseHttpEntity>(){
                                @Override
                                public void onSuccess(BaseHttpEntity entity) {
                                    ToastUtil.showTextInContext(itemView.getContext(), "修改成功");
                                    // The view and the model both take the new name, so a rebind
                                    // of this row keeps showing it.
                                    SafeCollections.setText(nameView, newName);
                                    groupInfo.groupName = newName;
                                    // The dialog is dismissed only on success; on a raw-data or
                                    // error result it stays open with the typed text, so the user
                                    // can retry.
                                    Safe.ifPresent(confirmDialog, dialog -> dialog.dismissAllowingStateLoss());
                                }

                                @Override
                                public void onRawData(int status, String responseText) {
                                    ToastUtil.showTextInContext(itemView.getContext(), responseText);
                                }

                                @Override
                                public void onError(BaseHttpEntity entity) {
                                    // A null error entity produces no message at all.
                                    if (entity != null) {
                                        ToastUtil.showTextInContext(itemView.getContext(), entity.errorMsg);
                                    }
                                }
                            });
                }
            });
            // The row's context must be a FragmentActivity for this cast and the fragment manager
            // lookup to work.
            dialog.show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), "simple_input_dialog");
        }
    }
}
