/*
 * Shows a second agreement dialog, built from the app_check_agreement_dialog layout, that reuses
 * the listener interface of AppAgreementDialog. The view with id tv_disagree ends the process. The
 * btn_agree view dismisses the dialog and reports type 2 to the listener. Each method first passes
 * its arguments to PatchProxy and returns early when it reports the call handled.
 */
package com.valdanor.deliver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.dialog.BaseDialog;

public class AppCheckAgreementDialog extends BaseDialog {
    public static PatchInvoker patchRegistry;

    AppAgreementDialog.AgreementClickListener clickListener;

    public void setClickListener(AppAgreementDialog.AgreementClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        PatchResult invoke = PatchProxy.invokeWithArgs(new Object[]{inflater, container}, this, patchRegistry, false, 10);
        if (invoke.handled) {
            return (View) invoke.result;
        }

        View view = inflater.inflate(R.layout.app_check_agreement_dialog, container, false);

        view.findViewById(R.id.tv_disagree).setOnClickListener(v -> onHelpClick(v));
        view.findViewById(R.id.btn_agree).setOnClickListener(v -> onDisagreeClick(v));
        return view;
    }

    /**
     * Static, so the PatchProxy call passes null as the target and true as its flag, unlike the
     * instance methods.
     */
    private static void onHelpClick(View v) {
        if (PatchProxy.invokeWithArgs(new Object[]{v}, null, patchRegistry, true, 30).handled) {
            return;
        }
        // Exits with status 0 without notifying the listener.
        SensitiveApiGuard.exitProcess(0);
    }

    private void onDisagreeClick(View v) {
        if (PatchProxy.invokeWithArgs(new Object[]{v}, this, patchRegistry, false, 27).handled) {
            return;
        }
        // Dismisses before notifying, the reverse of AppAgreementDialog; the listener must already
        // be set or this throws after the dialog closes.
        dismiss();
        clickListener.click(2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (PatchProxy.invokeWithArgs(new Object[]{savedInstanceState}, this, patchRegistry, false, 24).handled) {
            return;
        }
        super.onCreate(savedInstanceState);
    }
}
