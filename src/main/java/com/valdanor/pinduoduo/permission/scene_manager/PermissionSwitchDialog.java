/*
 * Shows a modal dialog with one text line and confirm, cancel and close controls, configured
 * through chained setters that return the dialog. The views and click handlers are bound in the
 * constructor, so setContent works right after construction. Confirm goes to the confirm listener;
 * the cancel button, the close view and a dialog cancel (such as the back key) all go to the
 * cancel listener.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class PermissionSwitchDialog extends Dialog {

    private TextView contentText;

    private TextView confirmButton;

    private TextView cancelButton;

    private View closeView;

    private View.OnClickListener confirmListener;

    private View.OnClickListener cancelListener;

    public PermissionSwitchDialog(Context context) {
        this(context, R.style.standard_dialog_ab);
    }

    public PermissionSwitchDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Must run in the constructor: contentText stays null until the layout is inflated, and
        // setContent writes to it.
        initView();
    }

    public PermissionSwitchDialog setContent(String desc) {
        SafeCollections.setText(contentText, desc);
        return this;
    }

    public PermissionSwitchDialog setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public PermissionSwitchDialog setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    private void initView() {
        // Tapping outside does not cancel, so a cancel can come only from the back key or an
        // explicit cancel() call.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.permission_scene_switch_dialog);
        contentText = (TextView) findViewById(2131231751);
        confirmButton = (TextView) findViewById(2131231750);
        cancelButton = (TextView) findViewById(2131231749);
        closeView = findViewById(2131231446);
        confirmButton.setOnClickListener(this::onConfirmClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        closeView.setOnClickListener(this::onCloseClick);
        // A cancel passes null as the view, so a cancel listener must not assume it receives a
        // View.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(cancelListener != null) {
                    cancelListener.onClick(null);
                }
            }
        });
    }

    private void onConfirmClick(View view) {
        if (confirmListener != null) {
            confirmListener.onClick(view);
        }
        // dismiss() does not fire the OnCancelListener, so a click calls the cancel listener only
        // once.
        dismiss();
    }

    private void onCancelClick(View view) {
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
        dismiss();
    }

    private void onCloseClick(View view) {
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
        dismiss();
    }
}
