/*
 * Shows a full-screen dialog with three print options and a cancel entry, and reports the tapped
 * option to a SettingActionListener as 1, 2 or 3. onCreateView inflates the layout, and bindClicks
 * wires each entry. Each option handler reports its number when a listener is set and then
 * dismisses, while cancel only dismisses. onCreateDialog builds the window itself, so the sizing,
 * the status bar color and the back-key handling are set there. Every method first asks
 * PatchProxy.proxy and returns early, or returns its result, when the call is intercepted.
 */
package com.valdanor.deliver.printer.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.dialog.BaseDialog;

public class PrinterSettingDialog extends BaseDialog {
    public static PatchInvoker patchRedirect;
    /**
     * Set only by the one-argument constructor and read by the three option handlers.
     */
    private SettingActionListener listener;

    /**
     * Leaves listener null. The option handlers then only close the dialog, so reporting option
     * taps needs an instance built with a listener.
     */
    public PrinterSettingDialog() {

    }

    /**
     * If the proxy intercepts, the field is never assigned and stays null.
     */
    public PrinterSettingDialog(SettingActionListener listener) {
        PatchResult result = PatchProxy.proxy(new Object[]{listener}, this, patchRedirect, false, 1845);
        if (result.intercepted) {
            return;
        } else {
            this.listener = listener;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        PatchResult result = PatchProxy.proxy(new Object[]{inflater, container}, this, patchRedirect, false, 1847);
        if (result.intercepted) {
            return (View) result.result;
        } else {
            View root = inflater.inflate(R.layout.dialog_printer_setting, container, false);
            bindClicks(root);
            return root;
        }
    }

    /**
     * Views are looked up in the freshly inflated root, before onCreateView returns it. The first
     * line reports 1, the second 2 and the third 3, whatever order they are bound in here.
     */
    private void bindClicks(View view) {
        PatchResult result = PatchProxy.proxy(new Object[]{view}, this, patchRedirect, false, 1857);
        if (result.intercepted) {
            return;
        } else {
            view.findViewById(R.id.tv_print_first_line).setOnClickListener(v -> onFirstOptionClick(v));
            view.findViewById(R.id.tv_print_third_line).setOnClickListener(v -> onThirdOptionClick(v));
            view.findViewById(R.id.tv_print_second_line).setOnClickListener(v -> onSecondOptionClick(v));
            view.findViewById(R.id.tv_cancel).setOnClickListener(v -> onCancelClick(v));
        }
    }

    private void onFirstOptionClick(View v) {
        PatchResult result = PatchProxy.proxy(new Object[]{v}, this, patchRedirect, false, 1865);
        if (result.intercepted) {
            return;
        } else {
            // The number is delivered before dismiss, and the dialog closes even when there is no
            // listener.
            if (listener != null) {
                listener.onClick(1);
            }
            dismiss();
        }
    }

    private void onThirdOptionClick(View v) {
        PatchResult result = PatchProxy.proxy(new Object[]{v}, this, patchRedirect, false, 1864);
        if (result.intercepted) {
            return;
        } else {
            if (listener != null) {
                listener.onClick(3);
            }
            dismiss();
        }
    }

    private void onSecondOptionClick(View v) {
        PatchResult result = PatchProxy.proxy(new Object[]{v}, this, patchRedirect, false, 1862);
        if (result.intercepted) {
            return;
        } else {
            if (listener != null) {
                listener.onClick(2);
            }
            dismiss();
        }
    }

    private void onCancelClick(View v) {
        PatchResult result = PatchProxy.proxy(new Object[]{v}, this, patchRedirect, false, 1861);
        if (result.intercepted) {
            return;
        } else {
            dismiss();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PatchResult result = PatchProxy.proxy(new Object[]{savedInstanceState}, this, patchRedirect, false, 1859);
        if (result.intercepted) {
            return (Dialog) result.result;
        } else {
            // Built on the fragment's activity and theme; the anonymous subclass exists only to
            // catch key events.
            Dialog dialog = new Dialog(getActivity(), getTheme()) {
                public PatchInvoker patchRedirect;

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    PatchResult patchResult = PatchProxy.proxy(new Object[]{event}, this, patchRedirect, false, 1846);
                    if (patchResult.intercepted) {
                        return (Boolean) patchResult.result;
                    } else {
                        // Any back key event dismisses the fragment without checking its action,
                        // and the event still goes on to the default handling.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            PrinterSettingDialog.this.dismiss();
                        }
                        return super.dispatchKeyEvent(event);
                    }
                }
            };
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            if (window != null) {
                // Width and height of -1 mean MATCH_PARENT, so the window fills the screen.
                window.setLayout(-1, -1);
                window.setGravity(Gravity.CENTER);
                // Setting the status bar color needs API 21, so older devices keep the default
                // status bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.black_80));
                }
            }
            return dialog;
        }
    }

    /**
     * Receives 1, 2 or 3 for the first, second and third entries; cancel sends nothing.
     */
    public interface SettingActionListener {
        /**
         * 设置点击事件
         * @param option 用户点击选项
         */
        void onClick(int option);
    }
}
