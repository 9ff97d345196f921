/*
 * Base for full-screen dialog fragments. Subclasses supply their content through createView, which
 * onCreateView calls. This class builds the window, handles the back key and passes dismissal on
 * to an optional listener. The instance is retained across configuration changes. A subclass can
 * return false from canRestoreState so that a restored instance removes itself instead of showing
 * again. show commits a removal of this fragment before adding it.
 */
package com.valdanor.foundation.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

public abstract class DeliverBaseDialog extends DialogFragment {
    private DialogInterface.OnDismissListener dismissListener;

    public DeliverBaseDialog() {
        // A retained instance keeps its fields, such as texts set before showing, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A fresh creation, or a subclass that allows restoring, takes the normal path with the
        // dialog style; only a restored instance whose subclass refuses restoring is removed.
        if (canRestoreState() || savedInstanceState == null) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.deliver_dialog);
        } else {
            super.onCreate(savedInstanceState);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    // The removal is committed allowing state loss, and any failure is logged
                    // rather than thrown.
                    fm.beginTransaction().remove(this).commitAllowingStateLoss();

                }
            } catch (Exception e) {
                Logger2.logException("DeliverBaseDialog", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // If a subclass returns false from isBackDismissAllowed, the back key does
                    // nothing, because the consumed event never reaches the default cancel.
                    if (!isBackDismissAllowed()) {
                        return true;
                    }
                    DeliverBaseDialog.this.dismiss();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // The content is anchored to the top, unlike ChoosePhotoDialog, which anchors to the
            // bottom.
            window.setGravity(Gravity.TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.black_80));
            }
        }

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // A removal is committed before super.show adds the fragment, so an instance that is
            // already attached is taken out first.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            // Debug builds rethrow so that failures to show surface; release builds only log the
            // tag and the message.
            if (NewAppConfig.debuggable()) {
                throw e;
            }
            PLog.e("DeliverBaseDialog", tag + " " + SafeCollections.getMessage(e));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional; it is called each time the dialog is dismissed, whatever path
        // led there.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public boolean isBackDismissAllowed() {
        return true;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    public boolean canRestoreState() {
        return true;
    }
}
