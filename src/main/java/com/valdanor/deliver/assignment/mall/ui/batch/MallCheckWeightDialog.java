/*
 * Shows a dialog for entering one weight with one decimal place for a batch of parcels. The field
 * is filtered by DecimalDigitsInputFilter, stepped by 0.1 with the plus and minus buttons, and
 * watched so confirm is enabled only for a non-negative number. Confirming hands the value times
 * 1000, truncated to an int, to the bound WeightConfirmListener. bindData must run before
 * createView, because the title reads the parcel count there.
 */
package com.valdanor.deliver.assignment.mall.ui.batch;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.dialog.DeliverBaseDialog;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MallCheckWeightDialog extends DeliverBaseDialog {
    private EditText weightInput;
    private ImageView increaseButton, decreaseButton;
    private TextView confirmButton;
    private View bodyView;
    private WeightConfirmListener listener;
    /**
     * Starts empty and only its size is used, to build the title.
     */
    private List<String> parcels;
    private TextView titleView;

    private ImageView closeButton;


    public MallCheckWeightDialog() {
        parcels = new ArrayList<>();
    }

    public void bindData(List<String> parcels, WeightConfirmListener listener) {
        // A null list leaves the current list in place, while the listener is replaced even when
        // null.
        if (parcels != null) {
            this.parcels = parcels;
        }
        this.listener = listener;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.mall_check_weight_dialog, viewGroup, false);
        weightInput = view.findViewById(R.id.et_weight);
        weightInput.setFilters(new InputFilter[]{new DecimalDigitsInputFilter()});
        weightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                PLog.i("MallCheckWeightDialog", "afterTextChanged, s: " + s);
                try {
                    String input = weightInput.getText().toString();
                    // Empty text disables confirm. Text that fails to parse throws, is logged, and
                    // leaves the button state unchanged.
                    if (TextUtils.isEmpty(input)) {
                        confirmButton.setEnabled(false);
                        return;
                    }

                    float weightFloat = Float.parseFloat(input);
                    // Negative values come from the minus button: stepping down from empty text
                    // gives "-0.1", which disables confirm.
                    confirmButton.setEnabled(weightFloat >= 0);
                } catch (Exception e) {
                    PLog.e("MallCheckWeightDialog", Log.getStackTraceString(e));
                }
            }
        });

        increaseButton = view.findViewById(R.id.iv_increase);
        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustWeight(true);
            }
        });
        decreaseButton = view.findViewById(R.id.iv_decrease);
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustWeight(false);
            }
        });
        closeButton = view.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        titleView = view.findViewById(R.id.tv_check_weight_title);
        refreshTitle();
        confirmButton = view.findViewById(R.id.tv_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a bound listener, confirm does nothing. It does not close the dialog
                // either way.
                if (listener != null) {
                    listener.onWeightConfirmed(getRealWeight());
                }
            }
        });
        bodyView = view.findViewById(R.id.ll_wrapper);

        //适配小屏机型
        if (ScreenUtil.getDisplayHeight() > 0 && AbTestManager.getBoolean("fix_mall_check_weight_dialog_14600", true)) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) bodyView.getLayoutParams();
            // The body gets 70% of the display height minus 188dp, or 100dp if that is not
            // positive. For example, a 1600px display at density 2 gives 1120 - 376 = 744px.
            int calHeight = (int) (ScreenUtil.getDisplayHeight() * 0.7) - ScreenUtil.dip2px(188);
            lp.height = calHeight > 0 ? calHeight : ScreenUtil.dip2px(100);
            bodyView.setLayoutParams(lp);
        }
        return view;
    }

    private void adjustWeight(boolean add) {
        try {
            // Empty or unparsable text counts as 0, so stepping from an empty field starts at 0.
            double inputWeightFloat = getInputWeight();
            double temp = inputWeightFloat;
            if (add) {
                temp += 0.1;
            } else {
                temp -= 0.1;
            }
            // The "0.0" pattern rounds to one decimal and US symbols force a dot separator. This
            // keeps the text parseable and within the filter, and absorbs double error such as 0.2
            // + 0.1 = 0.30000000000000004, which becomes "0.3".
            String formattedFloatValue = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(temp);
            // Setting the text fires the watcher, so the confirm state follows each step.
            weightInput.setText(formattedFloatValue);
            // Moves the cursor to the end of the new text.
            weightInput.setSelection(formattedFloatValue.length());
            PLog.i("MallCheckWeightDialog", "add: " + add + ", getInputWeight: " + getInputWeight()
                    + ", temp: " + temp + ", formattedFloatValue: " + formattedFloatValue
                    + ", getRealWeight: " + getRealWeight());
        } catch (Exception e) {
            PLog.e("MallCheckWeightDialog", Log.getStackTraceString(e));
        }
    }

    private double getInputWeight() {
        try {
            String input = weightInput.getText().toString();
            if (TextUtils.isEmpty(input)) {
                return 0;
            }
            return Double.parseDouble(input);
        } catch (Exception e) {
            PLog.i("MallCheckWeightDialog", Log.getStackTraceString(e));
            return 0;
        }
    }

    public int getRealWeight() {
        // Converts to thousandths and truncates toward zero: "2.5" gives 2500 and "-0.1" gives
        // -100.
        int realWeight = (int) (getInputWeight() * 1000);
        PLog.i("MallCheckWeightDialog", "getRealWeight: " + realWeight + ", inputWeight: " + getInputWeight());
        return realWeight;
    }

    private void refreshTitle() {
        try {
            //设置下滑的标题
            String subTitle = String.format("对%d个取件成功的包裹批量核价", parcels.size());
            SpannableStringBuilder spanText = new SpannableStringBuilder(subTitle);
            // Colours the parcel count red. The span starts after the title's first character and
            // covers as many characters as the count has digits; for example, 12 parcels colours
            // indices 1 to 3.
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFE53B43")), 1, String.valueOf("" + parcels.size()).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(spanText);
        } catch (Exception e) {
            PLog.e("MallCheckWeightDialog", Log.getStackTraceString(e));
        }
    }
}
