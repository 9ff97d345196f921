/*
 * Shows a dialog that either appoints an order to a receiving organization and optional postman
 * (type 1) or reports it to a superior organization (type 2). The caller configures it through
 * init before the view is built. createView picks labels and visible sections from the type, then
 * asks a try endpoint for reasons and candidate organizations while a spinner shows. Picker
 * dialogs feed the chosen reason, organization and postman back into fields. The submit button
 * validates those choices and posts them to the appoint or report endpoint, passing "true" to the
 * caller's callback on success before closing.
 */
package com.valdanor.deliver.schedule.dialog;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.model.OrderDispatchViewModel;
import com.valdanor.deliver.schedule.model.ScheduleRReportResponse;
import com.valdanor.deliver.schedule.model.ScheduleReasonResponse;
import com.valdanor.deliver.schedule.model.SubOrgResponse;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.dialog.DeliverBaseDialog;
import com.valdanor.foundation.uikit.utils.DialogUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointAlertDialog extends DeliverBaseDialog implements View.OnClickListener {
    private TextView wordCountText;

    View rootView;
    /**
     * Reason picked in SelectItemDialog. Submit stops while it is null, and its code is sent as
     * the "reason" parameter.
     */
    private ScheduleReasonResponse.ReasonItem selectedReason;
    OrderDispatchViewModel viewModel;
    EditText remarkInput;
    @Deprecated
    List<UserInfoResponse.EmpInfo> postmanList = new ArrayList<>();
    private int defaultCount = 4;
    /**
     * Filled by whichever try request ran. It stays empty if the response lacks a reason list, so
     * the reason picker then has nothing to offer.
     */
    List<ScheduleReasonResponse.ReasonItem> reasonList = new ArrayList<>();
    /**
     * Superior organizations for report mode, replaced only when the try/report response carries
     * super_org_info.
     */
    List<SubOrgResponse.SubOrg> subOrgList = new ArrayList<>();
    long orderId;
    /**
     * Receives "true" after a successful appoint or report. Both success paths call it directly,
     * so init must supply it.
     */
    Consumer2<String> resultCallback;
    /**
     * Postman chosen in appoint mode. It is optional, sent only when present, and cleared when the
     * receiving organization changes to a different id.
     */
    UserInfoResponse.EmpInfo postman;
    private ScheduleReasonResponse.CurrentOrgInfo currentOrgInfo;
    private TextView titleText;
    private String mailOrderSn;
    private int dialogType; // 1. 指派， 2. 上报
    private TextView targetNameText;
    private TextView reasonDescText;
    private TextView mailInfoText;
    private TextView reasonLabelText;
    private TextView targetLabelText;
    private String mailInfo;
    private ImageView arrowIcon;
    private TextView currentOrgText;
    /**
     * In appoint mode it is preset from the current org info and may be replaced in the company
     * picker. In report mode it is chosen from subOrgList. Submit needs it in both modes.
     */
    private SubOrgResponse.SubOrg selectedSubOrg;
    private ImageView loadingIcon;
    private LinearLayout loadingLayout;
    /**
     * Set from the try/report response. When true, submitting with a reason whose code is not 8
     * asks for confirmation first.
     */
    boolean rptOverGotAbility = false;
    private View targetContainer;
    /**
     * Builds the view from the fields set by init, so init must run before the dialog is shown.
     * All views are looked up before any request starts, because the response callbacks and
     * showLoading touch them.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.dialog_appoint_alert, container, false);

        titleText = rootView.findViewById(R.id.title_text);

        wordCountText = rootView.findViewById(R.id.word_count_text);
        // The counter starts at zero and afterTextChanged rewrites it as length followed by "/50"
        // after every edit; typing "abc" shows "3/50".
        SafeCollections.setText(wordCountText, "0/50");
        remarkInput = rootView.findViewById(R.id.remark_input);

        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SafeCollections.setText(wordCountText, SafeCollections.length(remarkInput.getText().toString()) + "/50");
            }
        });
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        loadingIcon = rootView.findViewById(R.id.loading_icon);
        mailInfoText = rootView.findViewById(R.id.mail_info_text);
        reasonDescText = rootView.findViewById(R.id.reason_desc_text);
        targetNameText = rootView.findViewById(R.id.target_name_text);
        targetLabelText = rootView.findViewById(R.id.target_label_text);
        reasonLabelText = rootView.findViewById(R.id.reason_label_text);
        targetContainer = rootView.findViewById(R.id.target_container);
        currentOrgText = rootView.findViewById(R.id.current_org_text);
        arrowIcon = rootView.findViewById(R.id.arrow_icon);

        rootView.findViewById(R.id.submit_btn).setOnClickListener((view) -> onSubmitClick(view));
        rootView.findViewById(R.id.select_target_container).setOnClickListener((view) -> onSelectTargetClick(view));
        // The target row (receiving organization and postman) applies only to appointing. Report
        // mode hides it and shows the receive-org container instead.
        SafeCollections.setVisibility(targetContainer, dialogType == 1 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.select_reason_container).setOnClickListener(view -> onSelectReasonClick(view));
        rootView.findViewById(R.id.cancel_btn).setOnClickListener(view -> onCancelClick(view));
        SafeCollections.setText(titleText, dialogType == 1 ? "订单指派" : "订单上报");
        SafeCollections.setText(reasonLabelText, dialogType == 1 ? "指派原因" : "上报原因");
        SafeCollections.setText(targetLabelText, dialogType == 1 ? "指派对象" : "接收对象");
        SafeCollections.setText(mailInfoText, "寄件信息：" + mailInfo);
        SafeCollections.setVisibility(rootView.findViewById(R.id.current_receiver_label), dialogType == 1 ? View.GONE : View.VISIBLE);
        SafeCollections.setVisibility(rootView.findViewById(R.id.receive_org_container), dialogType == 1 ? View.GONE : View.VISIBLE);


        // Scoped to the activity, so the dialog gets the same OrderDispatchViewModel instance as
        // the hosting screen. It is used later to fetch employees of the selected organization.
        viewModel = ViewModelProviders.of(getActivity()).get(OrderDispatchViewModel.class);
        // Only types 1 and 2 load data; any other type closes the dialog right away.
        if (dialogType == 2) {
            loadReportInfo();
        } else if (dialogType == 1) {
            loadAppointInfo();
        } else {
            dismiss();
        }
        // The spinner is shown after the request is issued, and each load callback hides it again.
        showLoading();

        return rootView;
    }

    /**
     * Validation runs in order: a reason first, then a target organization when reporting.
     * Appointing checks its organization inside appointOrder.
     */
    private void onSubmitClick(View view) {
        if (selectedReason == null) {
            Toast.makeText(getActivity(), "请选择原因", Toast.LENGTH_LONG).show();
            return;
        }
        if (dialogType == 1) {
            appointOrder();
        } else {
            if (selectedSubOrg == null) {
                ToastUtil.showText("请选择上报对象");
                return;
            }
            // With the ability flag set, any reason other than code 8 goes through a confirmation
            // dialog, and only its right button submits. Returning here keeps the report from
            // being sent without that confirmation.
            if (rptOverGotAbility && selectedReason.code != 8) {
                DialogUtil.showAlertDialogDefault((FragmentActivity) getContext(), 0, "确定继续上报吗",
                        "该订单小件员上报原因【大件包裹无法揽收】，与当前上报原因不一致，请确定是否继续上报",
                        "取消", "确定", new CommonAlertDialog.ButtonListener() {
                            @Override
                            public void onRightClick(View view) {
                                reportOrder(String.valueOf(selectedSubOrg.org_id));
                            }
                        });
                return;
            }
            reportOrder(String.valueOf(selectedSubOrg.org_id));
        }
    }


    /**
     * In appoint mode, selectedSubOrg is normally preset by handleReceiveModule once try/appoint
     * has returned data. Before that, the postman picker opens with an empty list. In report mode,
     * the organization picker is seeded with the current selection id, or -1 when none is chosen.
     */
    private void onSelectTargetClick(View view) {
        PLog.i("AppointAlertDialog", "post obj dialog show");
        if (dialogType == 1) { // 指派

            if (selectedSubOrg != null) {
                showLoading();
                // The spinner covers the employee fetch, and the picker then opens with the list
                // fetched for the selected organization id.
                viewModel.fetchAllSubAcceptEmp(true, new Consumer2<List<UserInfoResponse.EmpInfo>>() {
                    @Override
                    public void accept(List<UserInfoResponse.EmpInfo> list) {
                        hideLoading();
                        showPostmanDialog(list);
                    }
                }, selectedSubOrg != null ? selectedSubOrg.org_id : -1, true);
            } else {
                PLog.e("AppointAlertDialog", "subOrg is null");
                showPostmanDialog(new ArrayList<>());
            }
        } else { // 上报
            SelecteReportOrgDialog dialog = new SelecteReportOrgDialog();
            dialog.setData(selectedSubOrg != null ? selectedSubOrg.org_id : -1, subOrgList, this::setSubOrg);
            if (getActivity() != null) {
                dialog.show(getActivity().getSupportFragmentManager(), "SelecteReportOrgDialog");
            }
        }
    }

    /**
     * Callback from the report organization picker. The chosen name goes into the same label that
     * shows the postman in appoint mode.
     */
    private void setSubOrg(SubOrgResponse.SubOrg org) {
        selectedSubOrg = org;
        SafeCollections.setText(targetNameText, org.org_name);
    }

    /**
     * The reason picker receives the dialog type, the current reason code (-1 for none) and the
     * loaded reasons, and reports back through setReason.
     */
    private void onSelectReasonClick(View view) {
        SelectItemDialog dialog = new SelectItemDialog();

        dialog.setData(dialogType, selectedReason == null ? -1 : selectedReason.code, reasonList, this::setReason);
        // The picker opens only while the dialog is attached to an activity; otherwise the tap
        // does nothing.
        if (getActivity() != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "selectPostMan");
        }
    }

    private void setReason(ScheduleReasonResponse.ReasonItem item) {
        selectedReason = item;
        SafeCollections.setText(reasonDescText, item.desc);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    /**
     * Preselects the current postman by emp_id, or -1 when none is chosen, and hands picks to
     * setPostman.
     */
    private void showPostmanDialog(List<UserInfoResponse.EmpInfo> emps) {
        SelectePostMainDialog dialog = new SelectePostMainDialog();
        dialog.setData(postman == null ? -1 : postman.emp_id, emps, this::setPostman);
        if (getActivity() != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "selectPostMan");
        }
    }

    private void setPostman(UserInfoResponse.EmpInfo emp) {
        postman = emp;
        SafeCollections.setText(targetNameText, emp.empName);
    }

    /**
     * Sends the report as a body keyed by mail_order_sn, report_org_id, remark and reason code.
     * The caller has already checked selectedReason and selectedSubOrg.
     */
    private void reportOrder(String orgId) {
        String remark;
        remark = remarkInput.getText().toString();

        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "mail_order_sn", mailOrderSn);
        SafeCollections.put(params, "report_org_id", orgId);
        SafeCollections.put(params, "remark", remark);
        SafeCollections.put(params, "reason", String.valueOf(selectedReason.code));

        HttpUtils.postWithBody("/api/logistics_roubaix/schedule/order/report", null, params, new ParsedCallback<BaseHttpEntity>() {
            @Override
            public void onResult(int statusCode, BaseHttpEntity response) {
                if (response != null && response.success) {
                    ToastUtil.showText("上报成功");
                    resultCallback.accept("true");
                    // The A/B flag defaults to true and then uses dismissAllowingStateLoss, which
                    // does not throw if the host's state was already saved when the response
                    // arrives. Otherwise it uses plain dismiss.
                    if (AbTestManager.getBoolean("ab_fix_appoint_dialog_dismiss_51202", true)) {
                        dismissAllowingStateLoss();
                    } else {
                        dismiss();
                    }

                } else if (response != null) {
                    ToastUtil.showText(response.errorMsg);
                }
            }

            @Override
            public void onRawResult(int statusCode, String errorMsg) {
                ToastUtil.showText(errorMsg);
            }
        });
    }

    /**
     * Sends the appointment with mail_order_sn, an optional appoint_postman_id, appoint_org_id,
     * remark and reason code. For example, with org 12, no postman, reason 3 and an empty remark,
     * the body holds appoint_org_id "12", reason "3", remark "" and no postman key.
     */
    private void appointOrder() {
        String remark;
        remark = remarkInput.getText().toString();

        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "mail_order_sn", mailOrderSn);
        if (postman != null) {
            SafeCollections.put(params, "appoint_postman_id", String.valueOf(postman.emp_id));
        }

        // The organization is required even when no postman is chosen; without it, nothing is
        // sent.
        if (selectedSubOrg == null) {
            ToastUtil.showTextInContext(getActivity(), "指派对象不能为空");
            return;
        }
        SafeCollections.put(params, "appoint_org_id", String.valueOf(selectedSubOrg.org_id));
        SafeCollections.put(params, "remark", remark);
        SafeCollections.put(params, "reason", String.valueOf(selectedReason.code));

        PLog.i("AppointAlertDialog", "appoint, params: " + params);
        HttpUtils.postWithBody("/api/logistics_roubaix/schedule/order/appoint", null, params, new ParsedCallback<BaseHttpEntity>() {
            @Override
            public void onResult(int statusCode, BaseHttpEntity response) {
                if (response != null && response.success) {
                    ToastUtil.showText("指派成功");
                    resultCallback.accept("true");
                    if (AbTestManager.getBoolean("ab_fix_appoint_dialog_dismiss_51202", true)) {
                        dismissAllowingStateLoss();
                    } else {
                        dismiss();
                    }
                } else if (response != null) {
                    ToastUtil.showText(response.errorMsg);
                }
            }

            @Override
            public void onRawResult(int statusCode, String errorMsg) {
                ToastUtil.showText(errorMsg);
            }
        });
    }

    /**
     * Asks try/appoint for the reasons and the current organization. The data is applied only when
     * the response succeeds and includes a reason list, so a response without reasons also leaves
     * the organization unset.
     */
    private void loadAppointInfo() {
        JSONObject params = new JSONObject();
        try {
            params.put("mail_order_sn", mailOrderSn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJsonBody("/api/logistics_roubaix/schedule/order/try/appoint", null, params.toString(), new ParsedCallback<ScheduleReasonResponse>() {
                    @Override
                    public void onResult(int statusCode, ScheduleReasonResponse rsp) {
                        hideLoading();
                        if (rsp != null && rsp.success && rsp.data != null && rsp.data.reason_list != null) {
                            reasonList = rsp.data.reason_list;
                            currentOrgInfo = rsp.data.current_org_info;
                            // This also presets selectedSubOrg, which appointOrder and the postman
                            // picker depend on.
                            handleReceiveModule(rsp.data.current_org_info);
                        }
                    }

                    @Override
                    public void onRawResult(int statusCode, String errorMsg) {
                        hideLoading();
                        ToastUtil.showTextInContext(getActivity(), errorMsg);
                    }
                });
    }


    /**
     * Asks try/report for reasons, superior organizations and the ability flag. Fields are applied
     * whenever data is present, regardless of the success flag. Each list is replaced only when
     * the response carries it, so earlier values otherwise remain. Errors only hide the spinner.
     */
    private void loadReportInfo() {
        JSONObject params = new JSONObject();
        try {
            params.put("mail_order_sn", mailOrderSn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJsonBody("/api/logistics_roubaix/schedule/order/try/report", null, params.toString(), new ParsedCallback<ScheduleRReportResponse>() {
                    @Override
                    public void onResult(int statusCode, ScheduleRReportResponse rsp) {
                        if (rsp != null && rsp.data != null) {
                            if (rsp.data.reason_list != null) {
                                reasonList = rsp.data.reason_list;
                            }

                            if (rsp.data.super_org_info != null) {
                                subOrgList = rsp.data.super_org_info;
                            }

                            rptOverGotAbility = rsp.data.has_rpt_over_got_ability;
                        }
                        hideLoading();
                    }

                    @Override
                    public void onRawResult(int statusCode, String errorMsg) {
                        hideLoading();
                    }
                });
    }

    /**
     * Converts the current org info into a SubOrg marked selected and makes it the default
     * receiving organization. Null info leaves selectedSubOrg unchanged and only logs.
     */
    private void handleReceiveModule(ScheduleReasonResponse.CurrentOrgInfo currentOrgInfo) {
        if (currentOrgInfo == null) {
            PLog.e("AppointAlertDialog", "handleReceiveModule found org info is null");
            return;
        }
        final SubOrgResponse.SubOrg subOrg = new SubOrgResponse.SubOrg();
        subOrg.org_code = currentOrgInfo.org_code;
        subOrg.org_name = currentOrgInfo.org_name;
        subOrg.org_id = currentOrgInfo.org_id;
        subOrg.org_type = currentOrgInfo.org_type;
        subOrg.isSelected = true;
        selectedSubOrg = subOrg;

        SafeCollections.setText(currentOrgText, currentOrgInfo.org_name);

        // Only an organization with children shows the arrow and opens the company picker on tap.
        // Otherwise the click handler is removed, so the row becomes inert.
        if (currentOrgInfo.has_sub_org) {
            SafeCollections.setVisibility(arrowIcon, View.VISIBLE);
            targetContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PLog.i("AppointAlertDialog", "receive org dialog show");

                    // The picker is seeded with a single-entry result holding the current
                    // organization, has_more false, and labeled with the org type description.
                    final SubOrgResponse.SubOrgResult result = new SubOrgResponse.SubOrgResult();
                    result.sub_org_type_desc = currentOrgInfo.org_type_desc;
                    result.has_more = false;
                    result.sub_org_list = new ArrayList<>();
                    result.sub_org_list.add(subOrg);
                    SelectCompanyTargetDialog dialog = new SelectCompanyTargetDialog();
                    dialog.setData((org) -> {
                        // Switching to a different org id clears the postman and its label, since
                        // the postman list is fetched per organization. Picking the same org keeps
                        // them.
                        if (selectedSubOrg != null && selectedSubOrg.org_id != org.org_id) {
                            postman = null;
                            SafeCollections.setText(targetNameText, "");
                        }
                        selectedSubOrg = org;
                        SafeCollections.setText(currentOrgText, org.org_name);

                    }, result, currentOrgInfo);
                    if (getActivity() != null) {
                        dialog.show(getActivity().getSupportFragmentManager(), "selectCompany");
                    }
                }
            });
        } else {
            SafeCollections.setVisibility(arrowIcon, View.GONE);
            targetContainer.setOnClickListener(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Must be called before the dialog is shown, because createView reads the type, order serial
     * number and mail info. Type 1 appoints, type 2 reports, and any other value closes the dialog
     * on creation.
     */
    public void init(long orderId, String mail_order_sn, int type, String mail_info, Consumer2<String> callback) {
        mailOrderSn = mail_order_sn;
        dialogType = type;
        resultCallback = callback;
        mailInfo = mail_info;
        this.orderId = orderId;
    }

    /**
     * The individual buttons use their own lambda listeners; this handler only filters rapid
     * clicks and does nothing more.
     */
    @Override
    public void onClick(View v) {
        if (Debounce.isRapidClick()) {
            return;
        }

    }

    /**
     * Reuses the rotation already attached to the icon, or loads the rotate animation from the
     * layout's context. loadingLayout is used without a null check, so createView must have run
     * first.
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        Animation animation = null;
        if (loadingIcon != null) {
            animation = loadingIcon.getAnimation();
        }
        if (animation == null) {
            Context context = loadingLayout.getContext();
            if (context != null) {
                animation = AnimationUtils.loadAnimation(context, R.anim.uikit_rotate_animation);
            }
        }
        if (animation != null) {
            loadingIcon.startAnimation(animation);
        }
    }


    /**
     * Cancels any running rotation before hiding the overlay. When no animation is attached, it
     * only hides the layout.
     */
    public void hideLoading() {
        if (loadingIcon != null && loadingIcon.getAnimation() != null) {
            loadingIcon.getAnimation().cancel();
        }
        loadingLayout.setVisibility(View.GONE);
    }
}
