/*
 * A dialog for editing the first-weight and additional-weight prices of a freight template and
 * saving them to the server. setTemplate must be called before the view is created, because
 * setupInputs fills both fields from the template. Both text watchers write to the shared
 * lastInput field and call limitDecimalPlaces, which puts back the last accepted text when too
 * many decimals are typed. On confirm, onClick checks that both fields are filled and posts the
 * template ids and names with the trimmed prices. On success it broadcasts a list-refresh message
 * and closes.
 */
package com.valdanor.deliver.personal.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.entity.FreightTemplateResponse;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.BaseDialog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;

import java.util.HashMap;

public class EditPriceAlertDialog extends BaseDialog implements View.OnClickListener {
    private EditText firstPriceInput;
    private EditText secondPriceInput;
    private FreightTemplateResponse.FreightTemplate freightTemplate;
    /**
     * Text of whichever field is being edited, captured just before each change; one field is
     * shared by both watchers because only one field changes at a time.
     */
    private String lastInput;
    /**
     * True while limitDecimalPlaces is writing lastInput back, so the setText it triggers does not
     * run the check again.
     */
    private boolean restoringInput;

    public void setTemplate(FreightTemplateResponse.FreightTemplate template) {
        freightTemplate = template;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.offer_edit, container, false);
        firstPriceInput = rootView.findViewById(R.id.first_weight_price);
        secondPriceInput = rootView.findViewById(R.id.second_price);

        rootView.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        rootView.findViewById(R.id.confirm).setOnClickListener(this);

        setupInputs();

        return rootView;
    }

    private void onCancelClick(View view) {
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceMaybeNull) {
        super.onCreate(savedInstanceMaybeNull);
    }

    private void setupInputs() {
        // Throws if freightTemplate is still null, so setTemplate must come first.
        firstPriceInput.setText(freightTemplate.first_price);
        secondPriceInput.setText(freightTemplate.second_price);

        firstPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the pre-edit text so a rejected edit can be rolled back to it.
                lastInput = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                limitDecimalPlaces(s, firstPriceInput);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        secondPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastInput = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                limitDecimalPlaces(s, secondPriceInput);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * Rolls the field back to lastInput whenever two or more characters follow the first dot. For
     * example, typing 2 after 3.1 gives 3.12, which is reverted to 3.1. This means typing allows
     * at most one decimal digit.
     */
    private void limitDecimalPlaces(CharSequence s, EditText priceEdit) {
        if (restoringInput) {
            return;
        }
        // The input is trimmed first, so leading or trailing spaces never count toward the decimal
        // part.
        String input = SafeCollections.trim(s.toString());
        if (!TextUtils.isEmpty(input) && input.contains(".")) {
            // The dot is escaped because the split pattern is a regular expression, where a bare
            // dot matches any character.
            String[] parts = SafeCollections.split(input, "\\.");
            if (parts.length > 1) {
                // Only the text between the first and second dot is measured, so with input 1.2.3
                // the second part is just "2".
                String decimalPart = parts[1];
                if (!TextUtils.isEmpty(decimalPart) && SafeCollections.length(decimalPart) >= 2) {
                    // setText re-enters the watchers, but the restored text is not checked again.
                    restoringInput = true;
                    priceEdit.setText(lastInput);
                    restoringInput = false;
                    try {
                        // Moves the cursor to the end of the restored text, measured after
                        // trimming, so typing resumes after the last digit; a failure here is only
                        // logged.
                        priceEdit.setSelection(priceEdit.getText().toString().trim().length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.confirm) {
            HashMap<String, String> params = new HashMap<>();
            // Prices are trimmed before validation, so input of only spaces is rejected as empty.
            String firstPrice = SafeCollections.trim(firstPriceInput.getText().toString());
            if (TextUtils.isEmpty(firstPrice)) {
                ToastUtil.showTextCentered("首重不能为空");
                return;
            }
            if (TextUtils.isEmpty(firstPrice)) {
                ToastUtil.showTextCentered("首重不能为空");
                return;
            }
            String secondPrice = SafeCollections.trim(secondPriceInput.getText().toString());
            if (TextUtils.isEmpty(secondPrice)) {
                ToastUtil.showTextCentered("续重不能为空");
                return;
            }

            // The ids and the receive name go through String.valueOf, so a null value is sent as
            // the text "null"; send_name is passed as it stands.
            SafeCollections.put(params, "send_id", String.valueOf(freightTemplate.send_id));
            SafeCollections.put(params, "send_name", freightTemplate.send_name);
            SafeCollections.put(params, "receive_name", String.valueOf(freightTemplate.receive_name));
            SafeCollections.put(params, "receive_id", String.valueOf(freightTemplate.receive_id));
            SafeCollections.put(params, "first_price", firstPrice);
            SafeCollections.put(params, "second_price", secondPrice);
            HttpUtils.postWithBody("/api/logistics_roubaix/station/saveFreightTemplate", null, params, new ParsedCallback<BaseHttpEntity>() {

                @Override
                public void onResult(int code, BaseHttpEntity headerInfo) {
                    // On success the server's message is shown and the dialog closes; on failure
                    // the message is shown and the dialog stays open, so the user can correct the
                    // values and retry.
                    if (headerInfo.success) {
                        // 通知刷新列表
                        MessageCenter.getInstance().send(new Message2("update_template_list_message"));
                        ToastUtil.showTextCentered(headerInfo.errorMsg);
                        dismiss();
                    } else {
                        ToastUtil.showTextCentered(headerInfo.errorMsg);
                    }
                }

                @Override
                public void onRawResult(int code, String string) {
                    // Called with the raw response body when it is not parsed into an entity; the
                    // text is shown to the user and the dialog stays open.
                    ToastUtil.showTextCentered(string);
                }
            });
        }
    }
}
