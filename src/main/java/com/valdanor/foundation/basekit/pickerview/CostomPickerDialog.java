/*
 * Bottom dialog fragment for picking a daily start and end time with four wheels. Callers fill a
 * PickerOptions through Builder, call build, optionally call setDefaultTime, then show it.
 * onCreateDialog inflates the layout and hands options and defaultTime to CustomTimeWheel, which
 * presets the wheels. Confirm reads the chosen range back from the wheel as a TimeEntity and
 * passes it to the options' date listener before the dialog closes.
 */
package com.valdanor.foundation.basekit.pickerview;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.pickerview.config.PickerOptions;
import com.valdanor.foundation.basekit.pickerview.type.PickerType;
import com.valdanor.foundation.basekit.pickerview.listener.DateSetListener;

import java.util.Calendar;

public class CostomPickerDialog extends DialogFragment {


    /**
     * Kept only in memory and never written to the saved-state Bundle.
     */
    PickerOptions options;
    private CustomTimeWheel wheel;

    /**
     * Range text such as "09:00-18:30" that presets the wheels; it is read when the content view
     * is built, so setDefaultTime has to come before the dialog is created.
     */
    String defaultTime;

    /**
     * Private, so instances come only from Builder.build.
     */
    private static CostomPickerDialog newInstance(PickerOptions options) {
        CostomPickerDialog dialog = new CostomPickerDialog();
        dialog.setOptions(options);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden on the host activity while the picker is showing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Restored after the activity is recreated, the dialog has no options or listener, so it
        // closes instead of showing.
        if (options == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume because the dialog window exists by then: full width, height of the
        // content, pinned to the bottom.
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }

    private void setOptions(PickerOptions options) {
        this.options = options;
    }

    /**
     * Each Builder owns one PickerOptions, and build passes that same object to the dialog, so
     * setter calls made after build also change the built dialog's options.
     */
    public static class Builder {

        PickerOptions options;

        public Builder() {
            options = new PickerOptions();
        }

        public Builder setPickerType(PickerType type) {
            options.type = type;
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            options.cyclic = cyclic;
            return this;
        }

        public Builder setOnDateSetListener(DateSetListener listener) {
            options.dateListener = listener;
            return this;
        }

        public CostomPickerDialog build() {
            return CostomPickerDialog.newInstance(options);
        }

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_NoTitle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(createContentView());

        return dialog;
    }

    View createContentView() {

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.customtimepicker_layout, null);
        // Kept in a field so confirm can read the selection later.
        wheel = new CustomTimeWheel(contentView, options, defaultTime);

        contentView.findViewById(R.id.btn_confirm).setOnClickListener(this::onConfirmClick);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);

        return contentView;
    }


    private void onConfirmClick(View view) {
        confirm();
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    /**
     * The listener receives the wheel's current selection, for example TimeEntity("07:00",
     * "18:30"); with no listener set, the dialog just closes.
     */
    void confirm() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();

        if (options.dateListener != null) {
            options.dateListener.onDateSet(wheel.getSelectedTime());
        }

        dismiss();
    }

    public void setDefaultTime(String defaultTime) {
        this.defaultTime = defaultTime;
    }
}
