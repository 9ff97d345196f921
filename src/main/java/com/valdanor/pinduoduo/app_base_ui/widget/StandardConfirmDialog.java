/*
 * Confirm dialog built from one fixed layout. initViews looks up its title, message, action and
 * close views by id, and the StandardDialog setters update them. The close button's handler calls
 * the stored close listener, if any, and then dismisses the dialog, so setCloseListener can be
 * called at any time after construction. Here setTitle only sets the text and leaves visibility to
 * setTitleVisible.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class StandardConfirmDialog extends StandardDialog {

    private TextView titleView;
    private TextView messageView;
    private TextView actionView;
    private View closeButton;
    private View.OnClickListener closeListener;

    public StandardConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews(context);
    }

    private void initViews(Context context) {
        setContentView(R.layout.standard_confirm_dialog);

        titleView = (TextView) findViewById(2131231207);
        messageView = (TextView) findViewById(2131230904);
        actionView = (TextView) findViewById(2131230951);
        // The close button is always looked up and wired in this layout; a missing id leaves it
        // null and skips the wiring.
        closeButton = findViewById(2131230896);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time so a listener set after construction is used, and dismiss
                    // follows in every case.
                    if (closeListener != null) {
                        closeListener.onClick(v);
                    }
                    dismiss();
                }
            });
        }
    }

    @Override
    public void setIconResource(int iconResource) {

    }

    @Override
    public void setTitleVisible(boolean isVisible) {
        if (titleView != null) {
            titleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setMessageVisible(boolean isVisible) {
        if (messageView != null) {
            messageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setActionVisible(boolean isVisible) {
        if (actionView != null) {
            actionView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setCloseVisible(boolean isVisible) {

    }

    @Override
    public void setIconVisible(boolean isVisible) {

    }

    @Override
    public void setSubtitle(String subtitle) {

    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            // Sets the text without touching visibility, so an empty title does not hide the view
            // here.
            SafeCollections.safeSetText(titleView, title);
        }
    }

    @Override
    public void setMessage(CharSequence message, boolean isCentered) {
        if (messageView != null) {
            SafeCollections.safeSetText(messageView, message);
            // Centered messages use CENTER; otherwise the text is aligned left and centered
            // vertically.
            messageView.setGravity(isCentered ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public void setActionText(CharSequence actionText) {
        if (actionView != null) {
            // An empty or null action text hides the button, and non-empty text makes it visible
            // again.
            if (TextUtils.isEmpty(actionText)) {
                actionView.setVisibility(View.GONE);
            } else {
                actionView.setVisibility(View.VISIBLE);
                SafeCollections.safeSetText(actionView, actionText);
            }
        }
    }

    @Override
    public TextView getMessageView() {
        return messageView;
    }

    @Override
    public void setOnCancelListener(View.OnClickListener listener) {

    }

    @Override
    public void setMessageColor(int color) {
        if (messageView != null) {
            messageView.setTextColor(color);
        }
    }

    @Override
    public void setActionListener(View.OnClickListener listener) {
        if (actionView != null) {
            // Replaces any earlier listener on the action view; no dismiss is added around it.
            actionView.setOnClickListener(listener);
        }
    }

    @Override
    public void setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
    }
}
