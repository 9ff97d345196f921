/*
 * Static helpers that configure one of three dialog types, CommonAlertDialog,
 * CommonCountDownDialog or InputDialog, from plain arguments. Each shows its dialog through the
 * given activity's support FragmentManager, using a fixed fragment tag per dialog type.
 */
package com.valdanor.foundation.uikit.utils;

import android.support.v4.app.FragmentActivity;

import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.dialog.CommonCountDownDialog;
import com.valdanor.foundation.uikit.dialog.InputDialog;

public class DialogUtil {

    /**
     * gravity goes to setMessageAlignment, and useV2Layout is passed to setV2Layout. The dialog is
     * shown at once, so the activity's FragmentManager must be able to accept it.
     */
    public static void showAlertDialog(FragmentActivity activity, int icon, String title, String message, String leftAction
            , String rightActionw, int gravity, CommonAlertDialog.ButtonListener listener, boolean useV2Layout) {
        CommonAlertDialog dialog = new CommonAlertDialog()
                .setIcon(icon)
                .setTitle(title)
                .setMessageAlignment(gravity)
                .setMessage(message)
                .setButtons(leftAction, rightActionw)
                .setV2Layout(useV2Layout)
                .setButtonListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "CommonAlertDialog");
    }

    public static void showAlertDialogDefault(FragmentActivity activity, int icon, String title, String message, String leftBtnTxt
            , String rightBtnTxt, CommonAlertDialog.ButtonListener listener) {
        // Fills in the fixed alignment value 4 and useV2Layout false, leaving only the icon, texts
        // and listener to the caller.
        showAlertDialog(activity, icon, title, message, leftBtnTxt, rightBtnTxt, 4, listener, false);
    }

    public static void showCountDownDialog(FragmentActivity activity, int icon, String title, String message, String leftAction
            , String rightActionw, int gravity, CommonAlertDialog.ButtonListener listener, int countDownDuration) {
        // Same setup as the alert dialog, except that setV2Layout is not called here and
        // setCountDownDuration receives the given duration.
        CommonCountDownDialog dialog = new CommonCountDownDialog()
                .setIcon(icon)
                .setTitle(title)
                .setMessageAlignment(gravity)
                .setMessage(message)
                .setButtons(leftAction, rightActionw)
                .setButtonListener(listener)
                .setCountDownDuration(countDownDuration);
        dialog.show(activity.getSupportFragmentManager(), "CommonCountDownDialog");
    }

    public static void showInputDialog(FragmentActivity activity, String title, String hint, String positiveText,
                                       String negativeText, int inputMaxLength, InputDialog.InputListener listener) {
        // The hint argument becomes the dialog's initial text, and inputMaxLength is passed to
        // setMaxLength.
        InputDialog inputDialog = new InputDialog()
                .setTitle(title)
                .setInitialText(hint)
                .setButtonTexts(positiveText, negativeText)
                .setMaxLength(inputMaxLength)
                .setListener(listener);
        inputDialog.show(activity.getSupportFragmentManager(), "showInputDialog");
    }
}
