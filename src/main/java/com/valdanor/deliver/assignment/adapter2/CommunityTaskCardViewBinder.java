/*
 * Binds a single TaskInfo to a card showing sender name, address, status, an optional pick code,
 * an optional distance and a selection icon. The binder's two overrides delegate to create and
 * bind on CommunityTaskCardHolder. Selection is kept in the item's own isSelectedToTrans field,
 * which a tap on the card flips, so the state outlives holder recycling and stays readable from
 * the list data.
 */
package com.valdanor.deliver.assignment.adapter2;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class CommunityTaskCardViewBinder extends a.a.a.c {

    @Override
    public void a(RecyclerView.ViewHolder holder, Object item) {
        // The item must be a TaskInfo; it is not null-checked and bind reads its fields directly.
        bindHolder((CommunityTaskCardHolder) holder, (TaskListResponse.TaskInfo) item);
    }

    @Override
    public RecyclerView.ViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        return inflateHolder(inflater, parent);
    }

    public CommunityTaskCardHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
        return CommunityTaskCardHolder.create(inflater, parent);
    }

    public void bindHolder(CommunityTaskCardHolder holder, TaskListResponse.TaskInfo taskInfo) {
        holder.bind(taskInfo);
    }

    static class CommunityTaskCardHolder extends RecyclerView.ViewHolder {
        private TextView senderNameText;
        private TextView addressText;
        private TextView statusText;
        private TextView pickCodeText;
        private TextView distanceText;
        private ImageView selectIcon;
        /**
         * Inflates without attaching to parent, leaving attachment to the RecyclerView.
         */
        public static CommunityTaskCardHolder create(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.view_holder_community_task_card, parent, false);
            return new CommunityTaskCardHolder(view);
        }

        public CommunityTaskCardHolder(View itemView) {
            super(itemView);
            senderNameText = itemView.findViewById(R.id.tv_sender_name);
            addressText = itemView.findViewById(R.id.tv_address);
            statusText = itemView.findViewById(R.id.tv_status);
            pickCodeText = itemView.findViewById(R.id.tv_pick_code);
            distanceText = itemView.findViewById(R.id.tv_distance);
            selectIcon = itemView.findViewById(R.id.iv_select_box);
        }

        public void bind(final TaskListResponse.TaskInfo taskInfo) {
            SafeCollections.setText(senderNameText, taskInfo.senderName);
            SafeCollections.setText(addressText, taskInfo.senderAddrDetail);
            SafeCollections.setText(statusText, taskInfo.taskStatusDesc);
            // Visibility is set in both branches because holders are recycled; without VISIBLE
            // here a card that once lacked a pick code would stay hidden. A code A7 shows as (A7).
            if (!TextUtils.isEmpty(taskInfo.pickCode)) {
                SafeCollections.setText(pickCodeText, "(" + taskInfo.pickCode + ")");
                pickCodeText.setVisibility(View.VISIBLE);
            } else {
                pickCodeText.setVisibility(View.GONE);
            }
            // Same rule as the pick code: null and empty distance both hide the view.
            if (!TextUtils.isEmpty(taskInfo.distanceDesc)) {
                SafeCollections.setText(distanceText, taskInfo.distanceDesc);
                distanceText.setVisibility(View.VISIBLE);
            } else {
                distanceText.setVisibility(View.GONE);
            }
            updateSelectIcon(taskInfo);
        }

        private void updateSelectIcon(final TaskListResponse.TaskInfo taskInfo) {
            SafeCollections.setVisibility(selectIcon, View.VISIBLE);
            if (taskInfo.isSelectedToTrans) {
                selectIcon.setImageResource(R.drawable.ic_has_choice);
            } else {
                selectIcon.setImageResource(R.drawable.ic_wait_choice);
            }
            // Installed on the whole card per bind, capturing this taskInfo; the click changes the
            // shared item and redraws only this icon, without notifying the adapter.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The logged value is the state after the flip.
                    taskInfo.isSelectedToTrans = !taskInfo.isSelectedToTrans;
                    PLog.i("CommunityTaskCardViewBinder", "ivBox onClick, taskId: " + taskInfo.taskId + ", isSelectedToTrans: " + taskInfo.isSelectedToTrans);
                    if (taskInfo.isSelectedToTrans) {
                        selectIcon.setImageResource(R.drawable.ic_has_choice);
                    } else {
                        selectIcon.setImageResource(R.drawable.ic_wait_choice);
                    }
                }
            });
        }
    }
}
