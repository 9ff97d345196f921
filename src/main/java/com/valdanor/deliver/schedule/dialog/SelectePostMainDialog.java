/*
 * Shows a full-height bottom dialog for picking one employee, with a text box that filters the
 * list by name as the user types. setData supplies the id handed to SelectedEmpAdapter, the
 * employee list and the callback. It must run before onCreateView, which reads those fields. A row
 * tap stores the pick through setSelectedEmployee, and confirm sends it to the callback and
 * dismisses, or shows a toast if none is picked. An exception thrown by the inherited show is
 * caught and logged instead of propagating.
 */
package com.valdanor.deliver.schedule.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.adapter.SelectedEmpAdapter;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectePostMainDialog extends BaseFixDialog {
    private RecyclerView recyclerView;
    private EditText searchInput;
    /**
     * Filtering never resets this, so a pick made earlier survives even after its row is filtered
     * out of view.
     */
    private UserInfoResponse.EmpInfo selectedEmployee;
    private List<UserInfoResponse.EmpInfo> employees;
    Consumer2<UserInfoResponse.EmpInfo> callback;
    private long deliverId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.selecte_post_man_dialog_layout, container, false);
        // A view keeps only one click listener, so the onConfirmClick listener set further down
        // replaces this one; in the end, confirm runs onConfirmClick.
        view.findViewById(R.id.btn_confirm).setOnClickListener(this::onCloseClick);
        // The adapter starts with the full list, and afterTextChanged later swaps filtered lists
        // into this same adapter.
        SelectedEmpAdapter adapter = new SelectedEmpAdapter(deliverId, view.getContext(), this::setSelectedEmployee);
        adapter.setEmployees(employees);
        searchInput = view.findViewById(R.id.et_key);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no list from setData there is nothing to filter, so typing has no effect.
                if (employees == null) {
                    return;
                }
                // Empty text restores the full list. The loop below still runs, and since every
                // string contains the empty string, it sets the full list again.
                if (TextUtils.isEmpty(s)) {
                    adapter.setEmployees(employees);
                }
                List<UserInfoResponse.EmpInfo> filterEmployees = new ArrayList<>();
                // The raw Iterator yields Object, so each element is cast back to EmpInfo.
                Iterator iterator = SafeCollections.iterator(employees);
                while (iterator.hasNext()) {
                    UserInfoResponse.EmpInfo employee = (UserInfoResponse.EmpInfo) iterator.next();
                    // The match is a case-sensitive substring test on empName; for example, typing
                    // "an" keeps "Ivan" but drops "Anton".
                    if (employee.empName.contains(s)) {
                        filterEmployees.add(employee);
                    }
                }
                // Each keystroke builds a fresh list from the full employees list, so a new filter
                // never narrows an already filtered result.
                adapter.setEmployees(filterEmployees);
            }
        });

        recyclerView = view.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btn_confirm).setOnClickListener(this::onConfirmClick);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Puts 16dp, converted to pixels, above each row, the first row included.
                outRect.top = ScreenUtil.dip2px(16);
            }
        });

        view.findViewById(R.id.fl_go_back).setOnClickListener(this::onBackClick);
        return view;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void setSelectedEmployee(UserInfoResponse.EmpInfo info) {
        selectedEmployee = info;
    }

    private void onConfirmClick(View view) {
        // Confirming with no pick keeps the dialog open and shows a toast.
        if (selectedEmployee == null) {
            Toast.makeText(getActivity(), "\u8bf7\u9009\u62e9\u6307\u6d3e\u5bf9\u8c61", Toast.LENGTH_SHORT).show();
            return;
        }
        callback.accept(selectedEmployee);
        dismiss();
    }

    private void onBackClick(View view) {
        dismiss();
    }

    @Override
    public void show(FragmentManager transaction, String tag) {
       try {
           // An exception from the inherited show is caught, and its stack trace is logged through
           // PLog rather than thrown to the caller.
           super.show(transaction, tag);
       } catch (Exception e) {
           PLog.i("SelectePostMainDialog", Log.getStackTraceString(e));
       }
    }

    public void setData(long deliverId, List<UserInfoResponse.EmpInfo> employees, Consumer2<UserInfoResponse.EmpInfo> callback) {
        this.deliverId = deliverId;
        this.employees = employees;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key dismisses the dialog, then passes the event to super for default handling.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            // Full-screen window anchored at the bottom; on API 21 and up the status bar is drawn
            // in the black_80 color.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.black_80));
            }
        }
        return dialog;
    }
}
