/*
 * Screen for the electronic waybill account. initViews binds every view and listener, then
 * loadWaybillPage fetches the account state, and bindWaybillInfo shows either the status panel
 * (pending or rejected) or the opened panel with the balance and alarm settings. The open button
 * posts an open request and reloads on success. The alarm switch, the plus and minus buttons and
 * the keyboard action all call setBalanceAlarm, which posts the threshold and flag, updates the
 * switch at once and then reloads, so the server's values overwrite the views. Every method first
 * gives the PatchProxy hook a chance to replace its body.
 */
package com.valdanor.deliver.home.miandan;

import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.bean.OpenResponse;
import com.valdanor.deliver.home.bean.WayBillInfo;
import com.valdanor.deliver.home.bean.WaybillResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MianDanActivity extends BaseActivity {

    /**
     * Shared hook for the activity's PatchProxy calls; each anonymous callback below declares its
     * own efixTag field, separate from this one.
     */
    public static PatchInvoker efixTag;

    private TextView statusText;
    private TextView infoText;

    private TextView tipText;
    private Button openButton;
    private ImageView statusImage;
    private ConstraintLayout statusLayout;

    private ConstraintLayout openedLayout;
    private TextView balanceText;
    private TextView siteText;
    private TextView alarmStateText;
    private ImageView alarmSwitch;
    private ConstraintLayout thresholdLayout;

    private ImageView increaseButton;
    private ImageView decreaseButton;
    private EditText thresholdEdit;


    @Override
    public int getLayoutId() {
        return R.layout.miandan;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.toolbar_title_container;
    }

    @Override
    public void initViews() {
        if (PatchProxy.proxy(this, efixTag, false, 1093).accepted) {
            return;
        }
        //电子面单
        TextView title = findViewById(R.id.toolbar_title);
        SafeCollections.setTextSafely(title, "电子面单");
        findViewById(R.id.toolbar_back_view).setOnClickListener(this::onBackClick);

        // Every field must be assigned before loadWaybillPage runs at the end, because its
        // callback writes into these views.
        statusText = findViewById(R.id.status_text);
        infoText = findViewById(R.id.info_text);
        tipText = findViewById(R.id.tip_text);
        openButton = findViewById(R.id.open_button);
        statusImage = findViewById(R.id.status_image);
        statusLayout = findViewById(R.id.status_layout);
        openButton.setOnClickListener(this::onOpenClick);

        openedLayout = findViewById(R.id.opened_layout);
        balanceText = findViewById(R.id.balance_text);
        siteText = findViewById(R.id.site_text);
        alarmStateText = findViewById(R.id.alarm_state_text);
        alarmSwitch = findViewById(R.id.alarm_switch);
        alarmSwitch.setOnClickListener(this::onAlarmToggleClick);

        findViewById(R.id.cancel_text).setOnClickListener(this::onCancelClick);

        thresholdLayout = findViewById(R.id.threshold_layout);
        increaseButton = findViewById(R.id.increase_button);
        decreaseButton = findViewById(R.id.decrease_button);
        thresholdEdit = findViewById(R.id.threshold_edit);
        // thresholdEdit has to be found first; applyEditorConfig does nothing for a null view.
        EditTextStyler.applyEditorConfig(thresholdEdit, this::onEditorAction);

        increaseButton.setOnClickListener(this::onIncreaseClick);
        decreaseButton.setOnClickListener(this::onDecreaseClick);

        loadWaybillPage();
    }

    private void onBackClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, efixTag, false, 1186).accepted) {
            return;
        }
        finish();
    }

    private void onOpenClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, efixTag, false, 1181).accepted) {
            return;
        }
        openWaybillAccount();
    }

    private void onAlarmToggleClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, efixTag, false, 1178).accepted) {
            return;
        }
        // The switch's selected state is the local record of the alarm flag, so a click sends its
        // opposite.
        setBalanceAlarm(!alarmSwitch.isSelected());
    }

    private void onCancelClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, efixTag, false, 1167).accepted) {
            return;
        }
        showWaybillRecycleTip();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{v, Integer.valueOf(actionId), event}, this, efixTag, false, 1159);
        if (patchResult.accepted) {
            return ((Boolean) patchResult.result).booleanValue();
        } else if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
            PLog.i("MianDanActivity", "EditorInfo.IME_ACTION_DONE");
            setBalanceAlarm(alarmSwitch.isSelected());
            return false;
        }
        return true;
    }

    private void onIncreaseClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, efixTag, false, 1152).accepted) {
            return;
        }
        String thresholdText = thresholdEdit.getText().toString();
        // Raises the threshold by 100 and sends it at once, for example "250" becomes "350".
        int thresholdValue = SafeFormatUtils.safeParseInt(SafeCollections.nullToEmpty(thresholdText)) + 100;
        thresholdEdit.setText(String.valueOf(thresholdValue));
        setBalanceAlarm(alarmSwitch.isSelected());
    }

    private void onDecreaseClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, efixTag, false, 1142).accepted) {
            return;
        }
        String thresholdText = thresholdEdit.getText().toString();
        // There is no lower bound, so "50" becomes "-50", which setBalanceAlarm parses and sends
        // unchanged.
        int thresholdValue = SafeFormatUtils.safeParseInt(SafeCollections.nullToEmpty(thresholdText)) - 100;
        thresholdEdit.setText(String.valueOf(thresholdValue));
        setBalanceAlarm(alarmSwitch.isSelected());
    }

    /**
     * Only opens an informational dialog.
     */
    private void showWaybillRecycleTip() {

        if (PatchProxy.proxy(this, efixTag, false, 1094).accepted) {
            return;
        }
        DialogUtil.showAlertDialog(this, 0, "", "寄件单取消后，已取号且无物流轨迹的电子面单将在30天回收到电子面单账户余额",
                null, getResources().getString(R.string.i_got_it), 2, null, false);
    }

    private void openWaybillAccount() {
        if (PatchProxy.proxy(this, efixTag, false, 1096).accepted) {
            return;
        }
        // Posts with empty strings for the other two arguments. A null response is ignored
        // silently; on success the page reloads and should then bind the pending state; otherwise
        // the server's error message is shown.
        HttpUtils.postJsonBody(
                "/api/logistics_roubaix/waybill/account/open",
                "", "",
                new ParsedCallback<OpenResponse>() {
                    public PatchInvoker efixTag;

                    @Override
                    public void onResult(int statusCode, OpenResponse response) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), response}, this, efixTag, false, 1102).accepted) {
                            return;
                        }
                        if (response == null) {
                            return;
                        }
                        if (response.success) {
                            loadWaybillPage();
                        } else {
                            ToastUtil.showActivityToast(MianDanActivity.this, response.errorMsg);
                        }
                    }

                    @Override
                    public void onRawResult(int statusCode, String rawString) {
                    }
                }
        );
    }

    private void loadWaybillPage() {
        if (PatchProxy.proxy(this, efixTag, false, 1103).accepted) {
            return;
        }
        // Only a successful response reaches bindWaybillInfo; on failure the views keep whatever
        // they showed before.
        HttpUtils.get(
                "/api/logistics_roubaix/waybill/page",
                null,
                new ParsedCallback<WaybillResponse>() {
                    public PatchInvoker efixTag;

                    @Override
                    public void onResult(int statusCode, WaybillResponse response) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), response}, this, efixTag, false, 1092).accepted) {
                            return;
                        }
                        if (response != null && response.success) {
                            bindWaybillInfo(response.data);
                        }
                    }

                    @Override
                    public void onRawResult(int statusCode, String rawString) {
                    }
                }
        );
    }

    /**
     * Parses the threshold text, posts it with the alarm flag, then updates the switch and
     * threshold row without waiting for the reply; the reload triggered by the reply rebinds the
     * server's values.
     */
    private void setBalanceAlarm(boolean isOpen) {


        if (PatchProxy.proxy(new Object[]{Byte.valueOf(isOpen ? (byte) 1 : (byte) 0)}, this, efixTag, false, 1108).accepted) {
            return;
        }
        String thresholdText = thresholdEdit.getText().toString();
        int thresholdValue = 0;
        if (!TextUtils.isEmpty(thresholdText)) {
            try {
                // Text such as "12a" or a number beyond the int range makes parseInt throw.
                thresholdValue = Integer.parseInt(thresholdText);
            } catch (Exception e) {
                // thresholdValue is still 0 here because the parse failed before the assignment,
                // so the field is reset to "0", a toast asks for new input, and nothing is sent or
                // toggled.
                thresholdEdit.setText(String.valueOf(thresholdValue));
                ToastUtil.showTextCentered("输入异常，请重新输入");
                return;
            }
        } else {
            // Empty text is written back as "0" and the request still goes out with threshold 0.
            thresholdEdit.setText("0");
        }
        JSONObject body = new JSONObject();
        try {
            body.put("balance_threshold", thresholdValue);
            body.put("alarm_flag", isOpen ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.postJsonBody(
                "/api/logistics_roubaix/waybill/balance/set",
                null, body.toString(),
                new ParsedCallback<BaseHttpEntity>() {
                    public PatchInvoker efixTag;

                    @Override
                    public void onResult(int statusCode, BaseHttpEntity response) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), response}, this, efixTag, false, 1111).accepted) {
                            return;
                        }
                        // A failure shows the server's message, yet the page reloads in every
                        // case, so the views revert to what the server holds.
                        if (response != null && !response.success) {
                            ToastUtil.showActivityToast(MianDanActivity.this, response.errorMsg);
                        }
                        loadWaybillPage();
                    }

                    @Override
                    public void onRawResult(int statusCode, String rawString) {
                        if (PatchProxy.proxy(new Object[]{Integer.valueOf(statusCode), rawString}, this, efixTag, false, 1112).accepted) {
                            return;
                        }
                        // The raw-result path refreshes the page as well.
                        loadWaybillPage();
                    }
                }
        );

        // Set right after the post is issued, before any reply, so the switch and the threshold
        // row reflect the request optimistically.
        alarmSwitch.setSelected(isOpen);
        updateAlarmState(isOpen);
    }

    private void bindWaybillInfo(WayBillInfo data) {
        if (PatchProxy.proxy(new Object[]{data}, this, efixTag, false, 1119).accepted) {
            return;
        }
        if (data == null) {
            return;
        }
        // Code 0 and any code outside the four constants change no view.
        switch (data.waybill_status_code) {
            case WayBillInfo.WAYBILL_STATUS_CODE_NOT_OPEN:
                break;
            case WayBillInfo.WAYBILL_STATUS_CODE_ON_GOING:
                statusLayout.setVisibility(View.VISIBLE);
                openedLayout.setVisibility(View.GONE);
                statusImage.setImageResource(R.drawable.ic_miandan_ongoing);
                // getTextStyle's text is waybill_status_desc; its color is not applied here.
                SafeCollections.setTextSafely(statusText, data.getTextStyle().text);
                SafeCollections.setTextSafely(infoText, "请联系" + data.express_name + "/" + data.site_name + "审核并充值");
                tipText.setVisibility(View.GONE);
                openButton.setVisibility(View.GONE);
                break;
            case WayBillInfo.WAYBILL_STATUS_CODE_OPENED:
                statusLayout.setVisibility(View.GONE);
                openedLayout.setVisibility(View.VISIBLE);
                SafeCollections.setTextSafely(balanceText, String.valueOf(data.waybill_balance));
                SafeCollections.setTextSafely(siteText, data.express_name + "/" + data.site_name);
                // Only a balance_alarm of 1 counts as on; any other value is shown as off.
                alarmSwitch.setSelected(data.balance_alarm == 1);
                // setText does not fire an editor action, so rebinding after setBalanceAlarm's
                // reload does not send another request.
                thresholdEdit.setText(String.valueOf(data.balance_threshold));
                updateAlarmState(data.balance_alarm == 1);
                break;
            case WayBillInfo.WAYBILL_STATUS_CODE_FAILED:
                statusLayout.setVisibility(View.VISIBLE);
                openedLayout.setVisibility(View.GONE);
                statusImage.setImageResource(R.drawable.ic_miandan_failed);
                SafeCollections.setTextSafely(statusText, data.getTextStyle().text);
                SafeCollections.setTextSafely(infoText, data.express_name + "/" + data.site_name + " 驳回了您的申请");
                SafeCollections.setTextSafely(tipText, "请重新申请并联系网点审核，否则将无法面单打印");
                // Showing the button lets a rejected user reapply through openWaybillAccount.
                openButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The threshold row is shown only while the alarm is on, and the state label follows the same
     * flag.
     */
    private void updateAlarmState(boolean isOpen) {

        if (PatchProxy.proxy(new Object[]{Byte.valueOf(isOpen ? (byte) 1 : (byte) 0)}, this, efixTag, false, 1123).accepted) {
            return;
        }
        if (isOpen) {
            thresholdLayout.setVisibility(View.VISIBLE);
        } else {
            thresholdLayout.setVisibility(View.GONE);
        }
        SafeCollections.setTextSafely(alarmStateText, isOpen ? "已开启" : "已关闭");
    }
}
