/*
 * Binds one group entry of a RecyclerView list: the binder inflates vh_building_aggregate into a
 * BuildAggregateHolder and, on each bind, casts the item to TaskListResponse.GroupInfo and fills
 * the holder. Each holder owns a nested five-column grid whose BuildingAggAdapter shows the
 * group's child groups. Tapping the row or a child cell routes to "building_aggregate_detail" with
 * a Bundle, adding page info and query field when a() is a FilterAdapter. The constructor's
 * DetailClosedListener is shared by every holder and every nested adapter.
 */
package com.valdanor.deliver.assignment.adapter2;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.BuildingAggAdapter;
import com.valdanor.deliver.assignment.adapter.FilterAdapter;
import com.valdanor.deliver.assignment.entity.FilterEntity;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.router.Router;

public class BuildAggregateViewBinder extends a.a.a.c {

    /**
     * May be null; openDetail checks it before calling, and it is also handed to each
     * BuildingAggAdapter.
     */
    private DetailClosedListener listener;

    public interface DetailClosedListener {
        void onDetailClosed();
    }

    public BuildAggregateViewBinder(DetailClosedListener listener) {
        this.listener = listener;
    }

    @Override
    public void a(RecyclerView.ViewHolder holder, Object item) {
        // Unchecked casts: the holder must come from b and the item must be a GroupInfo, or a
        // ClassCastException is thrown.
        bindHolder((BuildAggregateHolder) holder, (TaskListResponse.GroupInfo) item);
    }

    @Override
    public RecyclerView.ViewHolder b(LayoutInflater inflater, ViewGroup parent) {
        return inflateHolder(inflater, parent);
    }

    public BuildAggregateHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.vh_building_aggregate, parent, false);
        return new BuildAggregateHolder(view);
    }

    public void bindHolder(BuildAggregateHolder holder, TaskListResponse.GroupInfo groupInfo) {
        // A null item is skipped, so the recycled holder keeps showing whatever it was last bound
        // to.
        if (groupInfo != null) {
            holder.bind(groupInfo);
        }
    }

    protected class BuildAggregateHolder extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;
        private BuildingAggAdapter adapter;
        private TextView groupNameText;
        private TextView countText;
        private View divider;

        public BuildAggregateHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recycler_view);
            // Created once per holder and reused across binds; bind only swaps its group through
            // setGroupInfo.
            adapter = new BuildingAggAdapter(listener, new BuildingAggAdapter.OnChildClickListener() {
                @Override
                public void onChildClick(TaskListResponse.GroupInfo groupInfo, TaskListResponse.ChildGroup childGroup) {
                    openDetail(groupInfo, childGroup);
                }
            });
            // Adds 8dp above and left of every grid cell, converted to pixels by ScreenUtil; right
            // and bottom keep the base offsets.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.top = ScreenUtil.dip2px(8.0f);
                    outRect.left = ScreenUtil.dip2px(8.0f);
                }
            });
            recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 5));
            recyclerView.setAdapter(adapter);
            groupNameText = itemView.findViewById(R.id.tv_building_name);
            countText = itemView.findViewById(R.id.tv_task_count);
            divider = itemView.findViewById(R.id.divider);
        }

        public void bind(final TaskListResponse.GroupInfo groupInfo) {
            // Both branches are needed because a recycled holder may still carry the other
            // visibility from an earlier position.
            if (isFirstItem()) {
                SafeCollections.setVisibility(divider, View.GONE);
            } else {
                SafeCollections.setVisibility(divider, View.VISIBLE);
            }
            adapter.setGroupInfo(groupInfo);
            SafeCollections.setText(groupNameText, groupInfo.groupName);
            SafeCollections.setText(countText, String.valueOf(groupInfo.groupTotal));
            // Re-set on every bind so the click captures the current groupInfo, not one from an
            // earlier binding of this holder; passing null as child group marks a tap on the row
            // itself.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(groupInfo, null);
                }
            });
        }



        /**
         * 根据是否已加载下一页提供的数据确定第一项的位置
         */
        public boolean isFirstItem() {
            // Traced: when a FilterAdapter reports a next page, position 1 returns true and
            // position 0 also returns true through the else branch; otherwise only position 0
            // does. A holder with no position (-1) gives false.
            a.a.a.e baseAdapter = a();
            boolean hasNext = false;
            if (baseAdapter instanceof FilterAdapter) {
                FilterAdapter filterAdapter = (FilterAdapter) baseAdapter;
                hasNext = filterAdapter.isHasNextPage();
            }
            if (hasNext && getAdapterPosition() == 1){
                return true;
            }else{
                return getAdapterPosition() == 0;
            }
        }

        private void openDetail(TaskListResponse.GroupInfo groupInfo, TaskListResponse.ChildGroup childGroup) {
            try {
                Bundle bundle = new Bundle();
                // Any other adapter yields a bundle holding only the group and the child group.
                if (a() instanceof FilterAdapter) {
                    FilterAdapter filterAdapter = (FilterAdapter) a();
                    FilterEntity.PageInfo pageInfo = filterAdapter.getPageInfo();
                    FilterEntity.QueryField queryField = filterAdapter.getQueryField();
                    bundle.putParcelable("origin_request_page_info", pageInfo);
                    bundle.putParcelable("origin_request_query_field", queryField);
                }
                bundle.putParcelable("selected_child_group", childGroup);
                bundle.putParcelable("group_info", groupInfo);
                Router.build("building_aggregate_detail").with(bundle).go(itemView.getContext());
            } catch (Exception e) {
                PLog.e("BuildAggregateHolder", Log.getStackTraceString(e));
            }
            // Runs after the routing attempt whether or not it threw.
            if (listener != null) {
                listener.onDetailClosed();
            }
        }

    }
}
