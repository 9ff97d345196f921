/*
 * A dialog that collects a new name and passes it to a routed page. It shows the original name as
 * its title. setNameInfo must run before the view is created, because the title is set once in
 * createView. Confirming with an empty field shows a toast and turns the hint red. The hint turns
 * grey again once text is typed. A non-empty name is sent to targetRoute as real_name with
 * from_scene modify_name. The dialog then closes.
 */
package com.valdanor.deliver.personal.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.DeliverBaseDialog;
import com.valdanor.foundation.uikit.utils.ColorUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class ModifyNameInputDialog extends DeliverBaseDialog implements TextWatcher {
    private ImageView closeIcon;
    private TextView titleView;
    private EditText nameInput;
    private TextView cancelButton;
    private TextView confirmButton;
    /**
     * Starts as an empty string, so the title is blank if setNameInfo is never called.
     */
    private String originalName = "";

    public void setNameInfo(String targetRoute, String originalName) {
        this.targetRoute = targetRoute;
        this.originalName = originalName;
    }

    private String targetRoute;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.dialog_modify_name_input, container, false);
        titleView = root.findViewById(R.id.srsdk_title);
        SafeCollections.setText(titleView, originalName);
        nameInput = root.findViewById(R.id.name_input);
        cancelButton = root.findViewById(R.id.tv_cancel);
        confirmButton = root.findViewById(R.id.tv_confirm);
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                }
        );
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is not trimmed, so input of only spaces counts as a valid name and is
                // forwarded.
                String name = nameInput.getText().toString();
                if(TextUtils.isEmpty(name))  {

                    ToastUtil.showTextInContext(getActivity(),"请输入修改后姓名");
                    nameInput.setHintTextColor(ColorUtil.parseColorOrDefault("#E53B43"));
                    return;
                }else{
                    // With no route set, confirming just closes the dialog and discards the name.
                    if(!TextUtils.isEmpty(targetRoute)){
                        Bundle bundle = new Bundle();
                        bundle.putString("real_name",name);
                        bundle.putString("from_scene","modify_name");
                        UrlRouter.getInstance().buildRouter(targetRoute).with(bundle).go(getActivity());
                    }
                    dismissAllowingStateLoss();
                }
            }
        });
        closeIcon = root.findViewById(R.id.close_icon_image);
        closeIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissAllowingStateLoss();
                    }
                }
        );
        nameInput.addTextChangedListener(this);
        return root;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The red hint from a rejected confirm is cleared as soon as the field holds any text.
        if (!TextUtils.isEmpty(nameInput.getText())) {
            nameInput.setHintTextColor(ColorUtil.parseColorOrDefault("#9C9C9C"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Resize mode shrinks the window to make room for the soft keyboard, which keeps the input
        // and buttons visible; it applies only while the test flag is on, which it is by default.
        if (window != null && AbTestManager.getBoolean("ab_fix_name_input_dialog_14800", true)) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }
}
