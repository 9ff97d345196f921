/*
 * Shows a full-height bottom dialog that lists reason items and passes the chosen one to a
 * callback supplied by the caller. The caller first passes the mode, the source value, the items
 * and the callback through setData. onCreateView builds the list from those fields, so setData
 * must run before the view is created. A row tap in ReasonAdapter stores the item through
 * setSelectedReason, and confirm hands it on and dismisses, or shows a toast if nothing was
 * picked.
 */
package com.valdanor.deliver.schedule.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.adapter.CompanyListAdapter.ReasonAdapter;
import com.valdanor.deliver.schedule.model.ScheduleReasonResponse;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.List;

public class SelectItemDialog extends BaseFixDialog {
    private TextView titleView;
    private RecyclerView recyclerView;
    /**
     * A value of 1 picks the first title and toast text; any other value, including the default 0,
     * picks the second.
     */
    private int assignType;
    private int reasonSource;

    private List<ScheduleReasonResponse.ReasonItem> reasons;
    /**
     * Null until a row is tapped, and nothing clears it afterwards, so it keeps the last tapped
     * item.
     */
    private ScheduleReasonResponse.ReasonItem selectedReason;

    Consumer2<ScheduleReasonResponse.ReasonItem> callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.select_dialog_layout, container, false);

        // The adapter gets reasonSource and the reasons list as they stand when the view is built,
        // so a later setData call does not reach a list already on screen. The method reference
        // lets row taps write selectedReason.
        ReasonAdapter adapter = new ReasonAdapter(reasonSource, view.getContext(), reasons, this::setSelectedReason);
        titleView = view.findViewById(R.id.tv_title);
        recyclerView = view.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btn_confirm).setOnClickListener(this::onConfirmClick);
        // Adds 16dp, converted to pixels for the screen density, above every row, the first row
        // included.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = ScreenUtil.dip2px(16);
            }
        });

        view.findViewById(R.id.fl_go_back).setOnClickListener(this::onCancelClick);
        adapter.notifyDataSetChanged();

        // The title depends only on assignType == 1; for example, assignType 2 shows the second
        // string.
        if (assignType == 1) {
            // 指派
            SafeCollections.setText(titleView, "\u9009\u62e9\u6307\u6d3e\u539f\u56e0");
        } else {
            // 上报
            SafeCollections.setText(titleView, "\u9009\u62e9\u4e0a\u62a5\u539f\u56e0");
        }
        return view;
    }

    private void setSelectedReason(ScheduleReasonResponse.ReasonItem item) {
        this.selectedReason = item;
    }

    private void onConfirmClick(View view) {
        // Confirming without a selection keeps the dialog open and only shows a toast, worded by
        // the same assignType test as the title.
        if (selectedReason == null) {
            Toast.makeText(getActivity(), assignType == 1 ? "\u8bf7\u9009\u62e9\u6307\u6d3e\u539f\u56e0" : "\u9009\u62e9\u4e0a\u62a5\u539f\u56e0", Toast.LENGTH_SHORT).show();
            return;
        }
        callback.accept(selectedReason);
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    public void setData(int assignType, int reasonSource, List<ScheduleReasonResponse.ReasonItem> reasons, Consumer2<ScheduleReasonResponse.ReasonItem> callback) {
        this.reasons = reasons;
        this.reasonSource = reasonSource;
        this.assignType = assignType;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key dismisses the dialog, and the event still goes to super, so the default
        // handling runs as well.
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
            // The window fills the screen and is anchored at the bottom; on API 21 and up the
            // status bar is drawn in the black_80 color.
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
