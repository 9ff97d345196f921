/*
 * Shows an agreement dialog whose body is clickable privacy text, with an agree button and a
 * disagree text. onCreateView inflates the layout, wires both controls and sets up link handling.
 * Each click reports a type code to the listener from setClickListener, 1 for agree and 2 for
 * disagree, and then dismisses the dialog. The handlers call the listener without a null check, so
 * it must be set before either control is tapped. The overridden and click methods each first pass
 * their arguments to PatchProxy with their own index and return early when it reports the call
 * handled.
 */
package com.valdanor.deliver;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.foundation.uikit.dialog.BaseDialog;
import com.valdanor.foundation.uikit.utils.AgreementSpanUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class AppAgreementDialog extends BaseDialog {
    public static PatchInvoker patchRegistry;
    private Button agreeButton;

    private TextView contentText;

    private TextView disagreeText;


    public interface AgreementClickListener {
        void click(int type);
    }

    /**
     * Receives 1 or 2 from the click handlers; it stays null until setClickListener is called.
     */
    AgreementClickListener clickListener;

    public void setClickListener(AgreementClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // When handled, the returned object is cast to View and used as the dialog content, so no
        // layout is inflated and no listeners are wired.
        PatchResult invoke = PatchProxy.invokeWithArgs(new Object[]{inflater, container}, this, patchRegistry, false, 11);
        if (invoke.handled) {
            return (View) invoke.result;
        }

        View view = inflater.inflate(R.layout.app_agreement_dialog, container, false);
        contentText = view.findViewById(R.id.tv_content);
        disagreeText = view.findViewById(R.id.tv_disagree);
        agreeButton = view.findViewById(R.id.btn_agree);

        disagreeText.setOnClickListener(v -> onDisagreeClick(v));

        agreeButton.setOnClickListener(v -> onAgreeClick(v));

        // Without a movement method the clickable spans in the privacy text would draw but not
        // respond to taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        SafeCollections.setText(contentText, AgreementSpanUtils.buildPrivacyText(getActivity()));
        // Replaces the default tap highlight on links with the translucent color resource.
        contentText.setHighlightColor(getResources().getColor(R.color.translucent));
        return view;
    }

    private void onDisagreeClick(View view) {
        if (PatchProxy.invokeWithArgs(new Object[]{view}, this, patchRegistry, false, 20).handled) {
            return;
        }
        clickListener.click(2);
        dismiss();
    }

    private void onAgreeClick(View view) {
        if (PatchProxy.invokeWithArgs(new Object[]{view}, this, patchRegistry, false, 18).handled) {
            return;
        }
        clickListener.click(1);
        dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (PatchProxy.invokeWithArgs(new Object[]{savedInstanceState}, this, patchRegistry, false, 15).handled) {
            return;
        }
        super.onCreate(savedInstanceState);

    }
}
