/*
 * Shows a text-entry dialog with title, clear, cancel, confirm and close controls, plus a live
 * character counter against a maximum. Callers configure it through chained setters before
 * showing. createView then finds the views, wires this class as the click and text listener, and
 * binds the stored values. Confirm hands the text and the dialog to the InputListener without
 * dismissing, so the listener decides whether to close it; cancel and close both dismiss.
 */
package com.valdanor.foundation.uikit.dialog;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.util.Debounce;

public class InputDialog extends BaseDialog implements TextWatcher, View.OnClickListener {

    private InputListener listener;
    private TextView titleView;
    private TextView clearButton;
    private TextView countView;
    private TextView cancelButton;
    private TextView confirmButton;
    private EditText editText;
    private String title;
    private String initialText;
    private String cancelText;
    private String confirmText;
    /**
     * Used for the hint, the counter total and the over-limit color; text longer than this is
     * still accepted.
     */
    private int maxLength = 200;
    private TextView maxCountView;
    private View closeView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.input_dialog, parent, false);
        titleView = view.findViewById(R.id.tv_dialog_input_title);
        clearButton = view.findViewById(R.id.tv_dialog_input_clear);
        countView = view.findViewById(R.id.tv_dialog_input_count);
        maxCountView = view.findViewById(R.id.tv_dialog_input_max_count);
        cancelButton = view.findViewById(R.id.tv_dialog_input_cancel);
        confirmButton = view.findViewById(R.id.tv_dialog_input_confirm);
        editText = view.findViewById(R.id.et_dialog_input_edit);
        closeView = view.findViewById(R.id.iv_dialog_close);
        clearButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
        bindData();
        return view;
    }

    private void bindData() {
        SafeCollections.setText(titleView, title);
        SafeCollections.setText(cancelButton, cancelText);
        SafeCollections.setText(confirmButton, confirmText);
        // The initial count is computed from initialText here, because the watcher is attached
        // only after setText and never sees the initial text.
        SafeCollections.setText(countView, String.valueOf(SafeCollections.length(initialText)));
        SafeCollections.setText(maxCountView, String.valueOf(maxLength));
        editText.setText(initialText);
        editText.setHint(
            SafeFormatUtils.safeFormat("选填，最多填写%d个字", maxLength)
        );
        editText.addTextChangedListener(this);
        // Moves the cursor to the end of any initial text.
        Selection.setSelection(editText.getText(), editText.getText().length());
    }

    public InputDialog setListener(InputListener listener) {
        this.listener = listener;
        return this;
    }

    public InputDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public InputDialog setInitialText(String initialText) {
        // Null becomes an empty string, so the counter starts at 0.
        if (initialText == null) {
            this.initialText = "";
        } else {
            this.initialText = initialText;
        }
        return this;
    }

    public InputDialog setButtonTexts(String cancelText, String confirmText) {
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        return this;
    }

    public InputDialog setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    @Override
    public void onClick(View view) {
        // Rapid repeat taps are dropped before any control is handled.
        if (Debounce.isRapidClick()) {
            return;
        }
        if (view.getId() == R.id.tv_dialog_input_clear) {
            // Clearing changes the text, so the watcher resets the counter to 0.
            editText.getText().clear();
        } else if (view.getId() == R.id.tv_dialog_input_cancel) {
            // Dismisses first, then reports the cancellation.
            dismiss();
            if (listener != null) {
                listener.onCancel(view);
            }
        } else if (view.getId() == R.id.tv_dialog_input_confirm) {
            if (listener != null) {
                // The dialog itself is passed, so the listener can keep it open, e.g. to reject
                // over-long text, or dismiss it.
                listener.onConfirm(
                    view,
                    editText.getText().toString(),
                    this
                );
            }
        } else if (view.getId() == R.id.iv_dialog_close) {
            // Close dismisses without calling either listener method.
            dismiss();
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        SafeCollections.setText(
            countView,
            String.valueOf(editText.getText().length())
        );
        SafeCollections.setText(maxCountView, String.valueOf(maxLength));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The counter changes color only when the length exceeds maxLength: with 200, 200
        // characters keep the normal color and 201 switches to the alert color.
        if (editText.getText().length() > maxLength) {
            countView.setTextColor(SafeFormatUtils.safeParseColor("#E53B43"));
        } else {
            countView.setTextColor(SafeFormatUtils.safeParseColor("#3D000000"));
        }
    }

    public interface InputListener {
        /**
         * Both callbacks default to no-ops, so implementers override only the ones they need.
         */
        default void onConfirm(View view, String text, InputDialog dialog) {

        }

        default void onCancel(View view) {

        }
    }
}
