/*
 * A prompt asking the user to unbind a bank card. It opens targetUrl through the router when the
 * unbind button is tapped, then closes. The close icon only dismisses it.
 */
package com.valdanor.deliver.personal.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.uikit.dialog.DeliverBaseDialog;

public class RemindUnbindBankCardDialog extends DeliverBaseDialog {
    private ImageView closeIcon;
    private TextView unbindButton;
    private String targetUrl;

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.dialog_remind_unbind_bank_card, container, false);
        unbindButton = root.findViewById(R.id.btn_unbind);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no URL set, the unbind button just closes the dialog without navigating.
                if(!TextUtils.isEmpty(targetUrl)){
                    UrlRouter.getInstance().open(getActivity(),targetUrl);
                }
                dismissAllowingStateLoss();
            }
        });
        closeIcon = root.findViewById(R.id.close_icon_image);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        return root;
    }
}
