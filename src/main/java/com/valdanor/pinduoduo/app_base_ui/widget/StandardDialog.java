/*
 * Defines the setter contract that the alert and confirm dialogs built on Dialog implement for
 * their icon, title, subtitle, message, action and close parts. Each subclass applies these calls
 * to the views of its own layout.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public abstract class StandardDialog extends Dialog {

    public StandardDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public abstract void setIconResource(int iconResource);

    public abstract void setTitleVisible(boolean isVisible);

    public abstract void setMessageVisible(boolean isVisible);

    public abstract void setActionVisible(boolean isVisible);

    public abstract void setCloseVisible(boolean isVisible);

    public abstract void setIconVisible(boolean isVisible);

    public abstract void setSubtitle(String subtitle);

    /**
     * Redeclared abstract so that each subclass must send the title to its own view rather than
     * relying on Dialog's window title.
     */
    @Override
    public abstract void setTitle(CharSequence title);

    public abstract void setMessage(CharSequence message, boolean isCentered);

    public abstract void setActionText(CharSequence actionText);

    public abstract TextView getMessageView();

    public abstract void setOnCancelListener(View.OnClickListener listener);

    /**
     * Has an empty default body, so subclasses that ignore title color need not override it;
     * setCloseListener below works the same way.
     */
    public void setTitleColor(int color) {

    }

    public abstract void setMessageColor(int color);

    public abstract void setActionListener(View.OnClickListener listener);

    public void setCloseListener(View.OnClickListener listener) {

    }
}
