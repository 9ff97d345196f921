/*
 * Configures a threshold input for numeric entry on a single line, picks the keyboard action key
 * by ROM, and attaches the caller's editor-action listener.
 */
package com.valdanor.deliver.home.miandan;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

public class EditTextStyler {
    public static PatchInvoker efixTag;

    public static void applyEditorConfig(EditText targetEdit, TextView
            .OnEditorActionListener editorActionListener) {
        // The method is static, so null is passed as the receiver; an accepted patch or a null
        // target leaves the field untouched.
        if (PatchProxy.proxy(new Object[]{targetEdit, editorActionListener}, null, efixTag, true, 1090).accepted) {
            return;
        } else if (targetEdit == null) {
            return;
        }

        // setRawInputType changes only the keyboard offered, not the characters accepted, so the
        // text can still contain non-digits and the reader must handle a failed parse.
        targetEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        targetEdit.setSingleLine(true);

        // EMUI gets the GO action and other ROMs get DONE; the listener therefore has to accept
        // both action IDs.
        if (RomOsUtil.isEmui()) {
            targetEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
        } else {
            targetEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        targetEdit.setOnEditorActionListener(editorActionListener);
    }
}
