/*
 * Lists employees as selectable filter rows and writes the chosen one into the shared
 * OrderDispatchViewModel. The constructor copies the given list into its own ArrayList, so later
 * changes to the caller's list do not show here, and null or empty input leaves the adapter empty.
 * On each bind, a row's selected flag is worked out again by comparing its emp_id with the view
 * model's selected employee. A click stores that employee in the view model and then calls
 * OnItemClickListener.
 */
package com.valdanor.deliver.schedule.filter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.model.OrderDispatchViewModel;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.ArrayList;
import java.util.List;

public class EmpFilterAdapter extends RecyclerView.Adapter<EmpFilterAdapter.EmpViewHolder> {
    /**
     * Never null, so getItemCount returns 0 when the constructor got nothing.
     */
    private List<UserInfoResponse.EmpInfo> employees = new ArrayList<>();
    private LayoutInflater inflater;
    private OrderDispatchViewModel viewModel;
    private OnItemClickListener listener;

    public EmpFilterAdapter(Context context, OrderDispatchViewModel viewModel, List<UserInfoResponse.EmpInfo> employees, OnItemClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.viewModel = viewModel;
        this.listener = listener;
        if (employees == null || employees.isEmpty()) {
            this.employees.clear();
        } else {
            this.employees.clear();
            this.employees.addAll(employees);
        }
    }

    /**
     * Called from onCreateViewHolder; viewType is ignored because every row uses one layout.
     */
    public EmpFilterAdapter.EmpViewHolder createHolder(ViewGroup parent, int viewType) {
        return EmpViewHolder.create(inflater, parent);
    }

    @Override
    public void onBindViewHolder(EmpFilterAdapter.EmpViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public EmpFilterAdapter.EmpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Writes selected back onto the EmpInfo itself, so the flag reflects the view model as of the
     * last bind, not of any later click. With no selected employee, every row binds as unselected.
     */
    public void bindHolder(EmpFilterAdapter.EmpViewHolder holder, int position) {
        UserInfoResponse.EmpInfo emp = SafeCollections.get(employees, position);
        boolean isSelectedPostman = viewModel.getSelectedEmp() != null && (emp.emp_id == viewModel.getSelectedEmp().emp_id);
        emp.selected = isSelectedPostman;
        holder.bind(emp, listener, viewModel);
    }

    @Override
    public int getItemCount() {

        return SafeCollections.size(employees);
    }

    public interface OnItemClickListener {
        void OnItemClick();
    }

    static class EmpViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private View checkView;

        public static EmpFilterAdapter.EmpViewHolder create(LayoutInflater inflater, ViewGroup parent) {
            return new EmpFilterAdapter.EmpViewHolder(inflater.inflate(R.layout.view_holder_filter_item, parent, false));
        }

        private EmpViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            checkView = itemView.findViewById(R.id.iv_check);
        }

        public void bind(UserInfoResponse.EmpInfo info, EmpFilterAdapter.OnItemClickListener listener, OrderDispatchViewModel viewModel) {
            // Both branches set state because a recycled row still carries the previous employee's
            // selection.
            if (info.selected) {
                nameView.setSelected(true);
                SafeCollections.setVisibility(checkView, View.VISIBLE);
            } else {
                nameView.setSelected(false);
                SafeCollections.setVisibility(checkView, View.GONE);
            }
            SafeCollections.setText(nameView, info.empName);
            itemView.setOnClickListener((view) -> handleClick(viewModel, info, listener, view));
        }

        /**
         * Rapid repeat clicks are dropped. Otherwise the selection is stored before the listener
         * fires, so a listener that reads the view model sees the new employee.
         */
        private static void handleClick(OrderDispatchViewModel viewModel, UserInfoResponse.EmpInfo info, EmpFilterAdapter.OnItemClickListener listener, View view) {
            if (Debounce.isRapidClick()) {
                return;
            }
            viewModel.setSelectedEmp(info);
            listener.OnItemClick();
        }
    }
}
