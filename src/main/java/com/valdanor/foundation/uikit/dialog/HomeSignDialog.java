/*
 * Presents a full-screen dialog whose title, rich-text body and buttons come from a DialogData set
 * through setDialogData before showing. onCreateView configures the window, then createView
 * inflates the layout, records the context and binds the data. Content items become spans, and
 * link items open URLs through the router. Each button posts alert_use and its action code through
 * requestButtonApi. Depending on the action, it then dismisses at once, after a successful
 * response, or after opening a link. Outside touches and the back key cannot close it, so only its
 * own controls do.
 */
package com.valdanor.foundation.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.entity.DialogResponse;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HomeSignDialog extends DialogFragment {
    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;
    private TextView cancelButton;
    private DialogResponse.DialogData dialogData;
    /**
     * Captured from the inflated view and used for router navigation from the buttons and the link
     * spans.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the framework builds the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Together with the key listener, this leaves the close icon and the buttons as the
            // only ways out.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                // Returning true consumes only the back key; every other key falls through to
                // default handling.
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 点返回键 不能关闭
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            Window window = dialog.getWindow();
            if (window != null) {
                // -1 is MATCH_PARENT, so the window fills the screen in both directions.
                window.setLayout(-1, -1);
                window.setGravity(Gravity.CENTER);
                // Coloring the status bar needs API 21 and the flag that lets the window draw the
                // bar background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.black_80));
                }
            }
        }
        return createView(inflater, container);
    }

    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.sign_dialog, parent, false);
        // The context is stored before binding because bindContent's link spans capture it.
        context = view.getContext();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        titleView = view.findViewById(R.id.tv_home_sign_dialog_title);
        contentView = view.findViewById(R.id.tv_home_sign_dialog_content);
        confirmButton = view.findViewById(R.id.tv_home_alert_close);
        cancelButton = view.findViewById(R.id.tv_dialog_cancel_btn);
        View closeView = view.findViewById(R.id.iv_dialog_close);
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With the flag on (default true), dismissAllowingStateLoss avoids the
                    // exception dismiss throws once the activity state has been saved.
                    if (AbTestManager.getBoolean("ab_fix_dialog_crash_apply_13200", true)) {
                        dismissAllowingStateLoss();
                    } else {
                        dismiss();
                    }
                }
            });
        }
        bindData();
    }


    private void bindData() {
        // Without data the inflated layout keeps its defaults and no button gets a listener.
        if (dialogData == null) {
            return;
        }
        if (TextUtils.isEmpty(dialogData.title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            SafeCollections.setText(titleView, dialogData.title);
        }
        bindContent(dialogData.content_list);
        bindButtons(dialogData.button_list);
    }

    private void bindButtons(List<DialogResponse.DialogData.ButtonInfo> buttonList) {
        if (buttonList == null || SafeCollections.size(buttonList) == 0) {
            return;
        }
        Iterator iterator = SafeCollections.iterator(buttonList);
        // Buttons are applied in list order. Actions 2 and 3 share cancelButton, so a later one
        // overwrites the earlier one's text and listener, and other action values are skipped.
        while (iterator.hasNext()) {
            bindButton((DialogResponse.DialogData.ButtonInfo) iterator.next());
        }
    }

    private void bindButton(final DialogResponse.DialogData.ButtonInfo button) {
        // Action 1: the confirm button sends its request without waiting, dismisses at once and
        // ignores the result.
        if (button.action == 1) {
            confirmButton.setVisibility(View.VISIBLE);
            SafeCollections.setText(confirmButton, button.button_text);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // alert_use is read from dialogData at tap time, not at bind time.
                    requestButtonApi(button.button_api, String.valueOf(dialogData.alert_use),
                        String.valueOf(button.action), new ParsedCallback<BaseHttpEntity>() {
                            @Override
                            public void onResult(int resut, BaseHttpEntity data) {
                                // DO Nothing
                            }

                            @Override
                            public void onRawResult(int result, String rawText) {
                                // DO Nothing
                            }
                        });
                    dismiss();
                }
            });
        } else if (button.action == 2) {
            cancelButton.setVisibility(View.VISIBLE);
            SafeCollections.setText(cancelButton, button.button_text);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestButtonApi(button.button_api, String.valueOf(dialogData.alert_use),
                        String.valueOf(button.action), new ParsedCallback<BaseHttpEntity>() {
                            @Override
                            public void onResult(int resut, BaseHttpEntity data) {
                                if (data.success) {
                                    dismiss();
                                }
                            }

                            @Override
                            public void onRawResult(int result, String rawText) {
                                // DO Nothing
                            }
                        });
                }
            });
        } else if (button.action == 3) {
            cancelButton.setVisibility(View.VISIBLE);
            SafeCollections.setText(cancelButton, button.button_text);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(button.button_api)) {
                        requestButtonApi(button.button_api, String.valueOf(dialogData.alert_use),
                            String.valueOf(button.action), new ParsedCallback<BaseHttpEntity>() {
                                @Override
                                public void onResult(int resut, BaseHttpEntity data) {
                                    if (data.success) {
                                        UrlRouter.getInstance().open(context,
                                            button.button_link);
                                        dismiss();
                                    }
                                }

                                @Override
                                public void onRawResult(int result, String rawText) {
                                    // DO Nothing
                                }
                            });
                    } else if (!TextUtils.isEmpty(button.button_link)) {
                        UrlRouter.getInstance().open(context, button.button_link);
                        dismiss();
                    }
                }
            });
        }
    }

    private void requestButtonApi(String api, String alertUse, String action,
        ParsedCallback<BaseHttpEntity> callback) {
        // With the flag on (default true), an empty api logs a stack trace and returns without
        // invoking the callback, so handlers waiting for success never run. With the flag off, the
        // request is sent anyway.
        if (AbTestManager.getBoolean("ab_pro_request_button_api_15201", true)
            && TextUtils.isEmpty(api)) {
            PLog.i("HomeSignDialog",
                Log.getStackTraceString(new Throwable("requestButtonApiNPE")));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "alert_use", alertUse);
        SafeCollections.put(params, "action", action);
        // The body is empty and the parameters carry alert_use and action, e.g. alert_use 5 with
        // action "2" for a cancel-style button.
        HttpUtils.postWithBody(api, "", params,
            callback);
    }

    private void bindContent(List<DialogResponse.DialogData.AlertContent> contentList) {
        SpannableStringBuilder content = new SpannableStringBuilder();
        // A null list returns before the text, gravity or movement method is touched.
        if (contentList == null) {
            return;
        }
        // Starts at 1 and is overwritten by each item, so only the last item's alignment counts.
        // For example, items aligned 2 then 1 give left gravity, and an empty list also gives
        // left.
        int alignment = 1;
        Iterator iterator = SafeCollections.iterator(contentList);
        while (iterator.hasNext()) {
            DialogResponse.DialogData.AlertContent item = (DialogResponse.DialogData.AlertContent) iterator.next();
            SpannableStringBuilder richStr = new SpannableStringBuilder(item.text);
            // Type 2 items get a LinkSpan over their whole text; all other types are appended as
            // plain text.
            if (item.content_type == 2) {
                richStr.setSpan(new LinkSpan(item.link, context), 0,
                    SafeCollections.length(item.text),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            content.append(richStr);
            alignment = item.alignment;
        }
        if (alignment == 2) {
            contentView.setGravity(Gravity.CENTER);
        } else {
            contentView.setGravity(Gravity.LEFT);
        }
        // LinkMovementMethod is what lets the ClickableSpans respond to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        SafeCollections.setText(contentView, content);
        // Zero alpha means no visible highlight when a link is tapped.
        contentView.setHighlightColor(0x00FFFFFF);
    }

    /**
     * Must be called before the view is created, because bindData runs only once, from createView.
     */
    public void setDialogData(DialogResponse.DialogData data) {
        dialogData = data;
    }

    /**
     * Opens its URL through the router with the dialog's context when tapped, drawn without an
     * underline in a fixed color.
     */
    static class LinkSpan extends ClickableSpan {
        private String url;
        private Context context;

        public LinkSpan(String url, Context context) {
            this.url = url;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            UrlRouter.getInstance().open(context, url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The default link draw state is applied first so the two settings below override it.
            super.updateDrawState(ds);
            // 去掉下划线
            ds.setUnderlineText(false);
            ds.setColor(0xFFE53B43);
        }
    }
}
