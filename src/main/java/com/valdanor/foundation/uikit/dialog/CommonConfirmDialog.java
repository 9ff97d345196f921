/*
 * Two-button confirmation with a close control, built on DeliverBaseDialog. createView only binds
 * the views; the content is applied in onViewCreated. The callback decides whether the dialog
 * closes: if onConfirm or onCancel returns false, it stays open. setTexts and setButtonListener
 * must run before the view is created.
 */
package com.valdanor.foundation.uikit.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

public class CommonConfirmDialog extends DeliverBaseDialog {
    protected TextView titleView;
    protected TextView messageView;
    protected TextView confirmButton;
    protected TextView cancelButton;
    protected View closeView;
    String titleText;
    String messageText;
    String confirmText;
    String cancelText;
    ButtonCallback buttonListener;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_normal_confirm,container,false);
        initViews(view);
        return view;
    }

    /**
     * Protected so subclasses can bind more views; this method only looks up views, and the
     * content is applied in onViewCreated.
     */
    protected void initViews(View view) {
        titleView = view.findViewById(R.id.normal_confirm_title);
        messageView = view.findViewById(R.id.normal_confirm_tips);
        confirmButton = view.findViewById(R.id.normal_confirm_tv);
        cancelButton = view.findViewById(R.id.normal_cancel_tv);
        closeView = view.findViewById(R.id.close_tv);
    }

    public void setTexts(String titleText, String messageText, String cancelText, String confirmText) {
        this.titleText = titleText;
        this.messageText = messageText;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
    }

    public void setButtonListener(ButtonCallback buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            SafeCollections.setText(titleView, titleText);
        }
        if (TextUtils.isEmpty(messageText)) {
            messageView.setVisibility(View.GONE);
        } else {
            SafeCollections.setText(messageView, messageText);
            messageView.setVisibility(View.VISIBLE);
        }
        // Button texts are set even when null or empty; unlike the title and message, the buttons
        // are never hidden.
        SafeCollections.setText(confirmButton, confirmText);
        confirmButton.setOnClickListener(v -> CommonConfirmDialog.this.onConfirmClick(v));
        SafeCollections.setText(cancelButton, cancelText);
        cancelButton.setOnClickListener(v -> CommonConfirmDialog.this.onCancelClick(v));
        // The close view is forced visible whatever the layout's default.
        SafeCollections.setVisibility(closeView, View.VISIBLE);
        closeView.setOnClickListener(v -> CommonConfirmDialog.this.onCloseClick(v));
    }

    private void onConfirmClick(View v) {
        if (Debounce.isRapidClick()) {
            return;
        }
        if (buttonListener != null) {
            // Only a true return dismisses, so a false return keeps the dialog showing. With no
            // listener set, the tap always dismisses.
            if (buttonListener.onConfirm()) {
                // dismissAllowingStateLoss avoids the exception that dismiss throws once the
                // host's state has been saved.
                dismissAllowingStateLoss();
            }
        } else {
            dismissAllowingStateLoss();
        }
    }

    private void onCancelClick(View v) {
        if (Debounce.isRapidClick()) {
            return;
        }
        if (buttonListener != null) {
            if (buttonListener.onCancel()) {
                dismissAllowingStateLoss();
            }
        } else {
            dismissAllowingStateLoss();
        }
    }

    private void onCloseClick(View v) {
        if (Debounce.isRapidClick()) {
            return;
        }
        // Close dismisses without condition and only then notifies, so onClose cannot keep the
        // dialog open.
        dismissAllowingStateLoss();
        if (buttonListener != null) {
            buttonListener.onClose();
        }
    }

    public interface ButtonCallback {

        default void onClose() {
        }

        default boolean onConfirm() {
            return true;
        }

        /**
         * This is the only abstract method, so a lambda implementing onCancel is enough; onConfirm
         * defaults to true, which dismisses, and onClose defaults to doing nothing.
         */
        boolean onCancel();

    }
}
