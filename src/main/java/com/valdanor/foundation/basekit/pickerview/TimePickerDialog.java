/*
 * Bottom dialog fragment that shows the five-wheel DateWheels picker and reports the chosen moment
 * as epoch milliseconds. createContentView inflates the layout, applies the title, button texts
 * and divider colour from options, and builds the wheels. A click on the confirm view turns the
 * wheel values into a Calendar and passes the result to the options' time listener; a click on the
 * cancel view only dismisses.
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
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.pickerview.config.PickerOptions;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment implements View.OnClickListener {

    PickerOptions options;
    private DateWheels wheels;
    private long timeMillis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fixed height from the picker_height dimension, full width, anchored at the bottom; this
        // is set here because the dialog window exists by now.
        int height = getResources().getDimensionPixelSize(R.dimen.picker_height);
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        window.setGravity(Gravity.BOTTOM);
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

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.timepicker_layout, null);
        TextView cancelBtn = contentView.findViewById(2131231646);
        cancelBtn.setOnClickListener(this);
        TextView confirmBtn = contentView.findViewById(2131231774);
        confirmBtn.setOnClickListener(this);
        TextView title = contentView.findViewById(R.id.text_title);
        View divider = contentView.findViewById(R.id.divider);

        // options must already be set when the dialog is created, because every text and the
        // divider colour are read from it here.
        SafeCollections.setText(title, options.titleText);
        SafeCollections.setText(cancelBtn, options.cancelText);
        SafeCollections.setText(confirmBtn, options.confirmText);
        divider.setBackgroundColor(options.backgroundColor);

        wheels = new DateWheels(contentView, options);

        return contentView;
    }


    @Override
    public void onClick(View view) {
        // These ids must match the ones looked up in createContentView: the first dismisses the
        // dialog and the second confirms.
        int id = view.getId();
        if (id == 2131231646) {
            dismiss();
        } else if (id == 2131231774) {
            confirm();
        }
    }

    void confirm() {

        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, so seconds and milliseconds in the result are 0.
        calendar.clear();

        calendar.set(Calendar.YEAR, wheels.getYear());
        // The wheel month is lowered by one for Calendar's zero-based MONTH, so 3 becomes 2.
        calendar.set(Calendar.MONTH, wheels.getMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, wheels.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, wheels.getHour());
        calendar.set(Calendar.MINUTE, wheels.getMinute());
        // The time is taken in the device's default time zone, which Calendar.getInstance uses.
        timeMillis = calendar.getTimeInMillis();

        if (options.timeListener != null) {
            options.timeListener.onTimeSet(this, timeMillis);
        }
        dismiss();
    }

}
