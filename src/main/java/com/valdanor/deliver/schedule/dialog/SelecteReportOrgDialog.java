/*
 * Shows a full-height bottom dialog for picking one organization and returns it to a callback.
 * setData supplies orgId, which is only passed on to CompanyListAdapter, along with the list and
 * the callback. It must run before onCreateView, where the adapter is built. A row tap stores the
 * pick through setSelectedOrg, and confirm hands it to the callback and dismisses, or shows a
 * toast when nothing is picked.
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
import android.widget.Toast;

import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.adapter.CompanyListAdapter;
import com.valdanor.deliver.schedule.model.SubOrgResponse;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class SelecteReportOrgDialog extends BaseFixDialog {
    private RecyclerView recyclerView;
    private SubOrgResponse.SubOrg selectedOrg;
    private long orgId;
    /**
     * Starts as an empty list, so a view built without setData shows no rows; setData replaces it
     * with whatever list the caller passes, null included.
     */
    private List<SubOrgResponse.SubOrg> orgs = new ArrayList<>();
    Consumer2<SubOrgResponse.SubOrg> callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.selecte_report_org_dialog_layout, container, false);
        // orgId and orgs are read here, so values set by setData afterwards do not reach a list
        // already on screen. The method reference lets row taps write selectedOrg.
        CompanyListAdapter adapter = new CompanyListAdapter(orgId, view.getContext(), this::setSelectedOrg);
        adapter.setOrgs(orgs);

        recyclerView = view.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btn_confirm).setOnClickListener(this::onConfirmClick);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds 16dp, converted to pixels, above every row.
                outRect.top = ScreenUtil.dip2px(16);
            }
        });

        view.findViewById(R.id.fl_go_back).setOnClickListener(this::onBackClick);
        return view;
    }

    private void setSelectedOrg(SubOrgResponse.SubOrg org) {
        this.selectedOrg = org;
    }

    private void onConfirmClick(View view) {
        // Confirming with no pick keeps the dialog open and only shows a toast.
        if (selectedOrg == null) {
           Toast.makeText(getActivity(), "\u8bf7\u9009\u62e9\u63a5\u6536\u5bf9\u8c61", Toast.LENGTH_SHORT).show();
           return;
        }
        callback.accept(selectedOrg);
        dismiss();
    }

    private void onBackClick(View view) {
        dismiss();
    }

    public void setData(long orgId, List<SubOrgResponse.SubOrg> orgs, Consumer2<SubOrgResponse.SubOrg> callback) {
        this.orgId = orgId;
        this.orgs = orgs;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key dismisses the dialog, and the event still reaches super for default
        // handling.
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
            // status bar takes the black_80 color.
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
