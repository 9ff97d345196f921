/*
 * Shows a list of employees in a RecyclerView with at most one row checked, judged by a single
 * selected employee id held in the adapter. Each bind recomputes the row's selected flag from that
 * id. A row click that is not rejected as rapid stores the clicked id in the adapter, redraws
 * every row, and then reports the employee to the listener.
 */
package com.valdanor.deliver.schedule.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.ArrayList;
import java.util.List;

public class SelectedEmpAdapter extends RecyclerView.Adapter<SelectedEmpAdapter.SelectedEmpHolder> {
  private LayoutInflater inflater;
  private List<UserInfoResponse.EmpInfo> employees = new ArrayList<>();
  /**
   * The -1 default is always replaced by the constructor argument.
   */
  private long selectedEmpId = -1;
  private CompanyListAdapter.ItemClickListener<UserInfoResponse.EmpInfo> listener;


  public SelectedEmpAdapter(long selectedEmpId, Context context, CompanyListAdapter.ItemClickListener<UserInfoResponse.EmpInfo> listener) {
    this.inflater = LayoutInflater.from(context);
    this.listener = listener;
    this.selectedEmpId = selectedEmpId;
  }

  public void setEmployees(List<UserInfoResponse.EmpInfo> employees) {
    this.employees = employees;
    notifyDataSetChanged();
  }


  @Override
  public SelectedEmpHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return SelectedEmpHolder.create(inflater, parent);
  }

  @Override
  public void onBindViewHolder(SelectedEmpHolder holder, int position) {
    UserInfoResponse.EmpInfo emp = SafeCollections.get(employees, position);
    // The flag is written onto the item object itself on every bind, so stale flags are cleared.
    // For example, with selectedEmpId 7, only the employee with emp_id 7 is marked and all others
    // are unmarked.
    emp.selected = selectedEmpId == emp.emp_id;
    holder.bind(emp, listener, this);
  }

  @Override
  public int getItemCount() {
    return SafeCollections.size(employees);
  }


  static class SelectedEmpHolder extends RecyclerView.ViewHolder {
    private TextView nameText;
    private View checkView;

    private SelectedEmpHolder(View itemView) {
      super(itemView);
      nameText = itemView.findViewById(R.id.tv_company_name);
      checkView = itemView.findViewById(R.id.view_check);
    }

    public static SelectedEmpHolder create(LayoutInflater inflater, ViewGroup container) {
      return new SelectedEmpHolder(
          inflater.inflate(R.layout.view_holder_selected_item, container, false)
      );
    }

    public void bind(UserInfoResponse.EmpInfo emp, CompanyListAdapter.ItemClickListener<UserInfoResponse.EmpInfo> listener, SelectedEmpAdapter adapter) {
      if (emp.selected) {
        checkView.setSelected(true);
      } else {
        checkView.setSelected(false);
      }
      SafeCollections.setText(nameText, emp.empName);
      nameText.setSelected(true);
      itemView.setOnClickListener(v -> handleClick(adapter, emp, listener, v));
    }

    private void handleClick(SelectedEmpAdapter adapter, UserInfoResponse.EmpInfo tag, CompanyListAdapter.ItemClickListener<UserInfoResponse.EmpInfo> listener, View v) {
      // A click rejected as rapid changes neither the selection nor the listener.
      if (Debounce.isRapidClick()) {
        return;
      }

      // The full refresh that follows rebinds every row, which unchecks the previously selected
      // row through the comparison in onBindViewHolder.
      checkView.setSelected(true);
      adapter.selectedEmpId = tag.emp_id;
      adapter.notifyDataSetChanged();

      // The listener runs after the new id is stored, so the adapter already reflects the choice.
      listener.OnItemClick(tag);
    }

  }
}
