/*
 * Shows a dialog for editing one name, with a title, a prefilled EditText, a clear button, a close
 * button and a confirm button. Callers set it up with the chained setters before the view is
 * built, because createView reads those fields only once, in setupInput. While the user types,
 * afterTextChanged cuts the text to maxLength, and both text and focus changes update the clear
 * button. Confirm hands the current text and the dialog to the OnConfirmListener, and this class
 * does not dismiss on confirm.
 */
package com.valdanor.deliver.assignment.ui.dialog;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.h;
import com.android.efix.i;
import com.valdanor.deliver.R;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.BaseDialog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.Debounce;

public class GroupNameInputDialog extends BaseDialog implements TextWatcher, View.OnClickListener {
    // 热修复补丁重定向
    public static PatchInvoker patchRedirect;

    private TextView titleView;
    private TextView confirmView;
    private EditText inputView;
    private ImageView clearView;
    private View closeView;

    /**
     * These texts are copied into the views only by setupInput, so changing them after createView
     * does not update the shown dialog.
     */
    private String titleText;
    private String inputText;
    private String hintText;
    private String confirmText;
    private OnConfirmListener confirmListener;

    /**
     * Length limit enforced by afterTextChanged. The constructor sets it to 20.
     */
    private int maxLength;

    public GroupNameInputDialog() {
        if (h.a(this, patchRedirect, false, 738).a) {
            return;
        }
        maxLength = 20;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        i result = h.a(new Object[]{inflater, container}, this, patchRedirect, false, 744);
        if (result.a) {
            return (View) result.b;
        }
        // All five views are looked up before setupInput runs, since it writes to titleView,
        // confirmView and inputView.
        View root = inflater.inflate(R.layout.group_name_input_dialog, container, false);
        confirmView = (TextView) root.findViewById(R.id.confirm);
        closeView = root.findViewById(R.id.close_button);
        clearView = (ImageView) root.findViewById(R.id.clear_button);
        inputView = (EditText) root.findViewById(R.id.input_view);
        titleView = root.findViewById(R.id.title_view);
        closeView.setOnClickListener(this);
        clearView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        setupInput();
        return root;
    }

    private void setupInput() {
        if (h.a(this, patchRedirect, false, 746).a) {
            return;
        }

        SafeCollections.setText(titleView, titleText);
        SafeCollections.setText(confirmView, confirmText);

        inputView.setText(inputText);
        inputView.setHint(hintText);
        inputView.addTextChangedListener(this);
        // The text watcher is registered after setText, so the prefill does not pass through
        // afterTextChanged. The cursor goes after the prefill, so a 5-character prefill puts it at
        // position 5.
        Selection.setSelection(inputView.getText(), inputView.getText().length());
        inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public PatchInvoker patchRedirect;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (h.a(new Object[]{v, Byte.valueOf(hasFocus ? (byte) 1 : (byte) 0)}, this, patchRedirect, false, 729).a) {
                    return;
                }

                updateClearVisibility(hasFocus);
            }
        });
        // Focus is requested at once, but the keyboard is shown on the UI thread 200 ms later.
        // That task reads getActivity() when it runs.
        inputView.requestFocus();
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "simpleInputDialog", this::showKeyboardWhenReady, 200);
    }

    private void showKeyboard(BaseActivity activity) {
        if (h.a(new Object[]{activity}, this, patchRedirect, false, 795).a) {
            return;
        }

        activity.showKeyboard(getActivity(), inputView);
    }

    private void showKeyboardWhenReady() {
        if (h.a(this, patchRedirect, false, 793).a) {
            return;
        }

        Safe.ifPresent((BaseActivity) getActivity(), activity -> showKeyboard(activity));
    }

    public GroupNameInputDialog setTitleText(String title) {
        this.titleText = title;
        return this;
    }


    /**
     * Null becomes an empty string, so setupInput never passes null to setText.
     */
    public GroupNameInputDialog setInputText(String inputText) {
        if (inputText == null) {
            this.inputText = "";
        } else {
            this.inputText = inputText;
        }
        return this;
    }

    public GroupNameInputDialog setHintText(String hint) {
        this.hintText = hint;
        return this;
    }


    public GroupNameInputDialog setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    /**
     * Negative values are ignored and keep the current limit. Zero is accepted, and
     * afterTextChanged then empties every edit.
     */
    public GroupNameInputDialog setMaxLength(int maxLength) {
        if (maxLength >= 0) {
            this.maxLength = maxLength;
        }
        return this;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (h.a(new Object[]{s}, this, patchRedirect, false, 767).a) {
            return;
        }

        // The truncating setText calls this method again, where the length equals maxLength, so it
        // does not truncate twice. Example: with the limit 20, growing 18 characters to 25 keeps
        // the first 20, puts the cursor at 20 and shows a toast with the limit.
        if (inputView.getText().length() > maxLength) {
            inputView.setText(s.subSequence(0, maxLength));
            Selection.setSelection(inputView.getText(), inputView.getText().length());
            ToastUtil.showTextInContext(getContext(), SafeFormatUtils.safeFormat("小区名称不能超过%d个字", maxLength));
        }
        // Runs after any truncation, so visibility matches the final text.
        updateClearVisibility(inputView.isFocused());
    }

    private void updateClearVisibility(boolean hasFocus) {
        if (h.a(new Object[]{Byte.valueOf(hasFocus ? (byte) 1 : (byte) 0)}, this, patchRedirect, false, 771).a) {
            return;
        }

        if (hasFocus && !TextUtils.isEmpty(inputView.getText().toString())) {
            SafeCollections.setVisibility(clearView, View.VISIBLE);
        } else {
            SafeCollections.setVisibility(clearView, View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        if (h.a(new Object[]{v}, this, patchRedirect, false, 780).a) {
            return;
        }

        // Taps that Debounce reports as rapid are dropped before any branch runs.
        if (Debounce.isRapidClick()) {
            return;
        }

        if (v.getId() == R.id.close_button) {
            this.dismissAllowingStateLoss();
        } else if (v.getId() == R.id.clear_button) {
            // Clearing fires afterTextChanged, which hides the clear button again.
            inputView.getText().clear();
        } else if (v.getId() == R.id.confirm) {
            Safe.ifPresent(confirmListener, listener -> notifyConfirm(listener));
        }
    }

    private void notifyConfirm(OnConfirmListener listener) {
        if (h.a(new Object[]{listener}, this, patchRedirect, false, 782).a) {
            return;
        }

        // The dialog is passed along because only the listener closes it after a confirm.
        listener.onConfirm(inputView.getText().toString(), this);
    }

    public GroupNameInputDialog setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public interface OnConfirmListener {
        void onConfirm(String input, GroupNameInputDialog dialog);
    }


}
