/*
 * Base dialog that, once started, sets its window to full width with content-sized height, with an
 * A/B switch able to turn this off. Subclasses supply the view by overriding onCreateView, which
 * returns null here.
 */
package com.valdanor.deliver.schedule.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.uikit.dialog.BaseDialog;

public class BaseFixDialog extends BaseDialog {
    public static PatchInvoker patchHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void onStart() {
        // A supported PatchProxy result skips the whole body, including super.onStart.
        if (PatchProxy.proxy(this, patchHolder, false, 2190).isSupported) {
            return;
        }

        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null && AbTestManager.getBoolean("ab_fix_ass_dialog_14200", true)) {// 提供一个开关关闭fix
            window.setLayout(-1, -2);
        }
    }
}
