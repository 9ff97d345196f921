package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;

/**
 * The compact dialog type of AlertDialogHelper, shown with the confirm dialog's layout.
 */
public class CompactImageDialog extends StandardConfirmDialog {

    public CompactImageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
