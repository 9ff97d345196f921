/*
 * Shows a friendly-warning dialog whose title and two button labels come from the FriendlyWarn
 * given to setWarnInfo, and reports a confirm tap through ConfirmListener. The views are filled in
 * createView, so setWarnInfo must be called before the view is built. The listener is read at
 * click time. The dismiss area and the close button only dismiss, while confirm calls the listener
 * first and then dismisses.
 */
package com.valdanor.deliver.assignment.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.ContractCheckResponse;
import com.valdanor.foundation.uikit.dialog.DeliverBaseDialog;
import com.valdanor.pinduoduo.amui.flexibleview.FlexibleTextView;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class ContactFriendlyWarnAlert extends DeliverBaseDialog {
    private ConfirmListener listener;
    private FlexibleTextView titleView;
    private View dismissView;
    private FlexibleTextView closeView;
    private FlexibleTextView confirmView;
    /**
     * Read only in bindViews, when the view is created.
     */
    private ContractCheckResponse.FriendlyWarn warnInfo;

    public ContactFriendlyWarnAlert() {
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.layout_contact_friendly_warn_alert, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.text_contact_title);
        dismissView = view.findViewById(R.id.view_dismiss);
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        closeView = view.findViewById(R.id.ban_interval_flexible_content_part_close_view);
        confirmView = view.findViewById(R.id.ban_interval_flexible_content_part_confirm_view);

        // With no warn info, the title and both buttons keep the layout's own text.
        if (warnInfo != null) {
            titleView.setText(warnInfo.friendlyWarnTitle);
            if (warnInfo.friendlyWarnButtonList != null && SafeCollections.size(warnInfo.friendlyWarnButtonList) > 0) {
                // Because the scan runs from the end, the last button with action 1 labels the
                // close view. Null entries are skipped, and with no match the layout text stays.
                for (int i = SafeCollections.size(warnInfo.friendlyWarnButtonList) - 1; i >= 0; i--) {
                    ContractCheckResponse.WarnButton button = SafeCollections.get(warnInfo.friendlyWarnButtonList, i);
                    if (button != null && button.action == 1) {
                        closeView.setText(button.buttonText);
                        break;
                    }
                }
                // The same backward scan, for action 2, labels the confirm view.
                for (int i = SafeCollections.size(warnInfo.friendlyWarnButtonList) - 1; i >= 0; i--) {
                    ContractCheckResponse.WarnButton button = SafeCollections.get(warnInfo.friendlyWarnButtonList, i);
                    if (button != null && button.action == 2) {
                        confirmView.setText(button.buttonText);
                        break;
                    }
                }
            }
        }
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, confirm still closes the dialog.
                if (listener != null) {
                    listener.onConfirm();
                }
                dismissAllowingStateLoss();
            }
        });
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setWarnInfo(ContractCheckResponse.FriendlyWarn warnInfo) {
        this.warnInfo = warnInfo;
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
