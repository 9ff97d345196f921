/*
 * Alert dialog that picks one of two layouts depending on showCloseButton, finds its title,
 * message and action TextViews by id, and implements the StandardDialog setters by updating those
 * views. With the close-button layout, tapping close calls the stored close listener and then
 * dismisses the dialog. setCloseListener only swaps the stored listener, so it can be called at
 * any time after construction.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class StandardAlertDialog extends StandardDialog {

    private Context context;

    private TextView titleView;
    private TextView messageView;
    private View.OnClickListener closeListener;
    private TextView actionView;
    private View closeButton;

    /**
     * Set only through the three-argument constructor; false selects the layout without a close
     * button.
     */
    private boolean showCloseButton;

    public StandardAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews(context);
    }

    public StandardAlertDialog(Context context, int themeResId, boolean showCloseButton) {
        super(context, themeResId);
        // Assigned before initViews runs, because that call reads this value to choose the layout.
        this.showCloseButton = showCloseButton;
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        if (showCloseButton) {
            setContentView(R.layout.standard_alerm_dialog_v2);
            // Looked up only in the close-button layout; if the id is missing, the null check
            // skips wiring the handler.
            closeButton = findViewById(2131230896);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so one set later through
                        // setCloseListener still applies, and dismiss runs whether or not a
                        // listener is set.
                        if (closeListener != null) {
                            closeListener.onClick(v);
                        }
                        dismiss();
                    }
                });
            }
        } else {
            setContentView(R.layout.standard_alerm_dialog);
        }
        // These lookups run after either layout is set, so both layouts are expected to share
        // these ids; a missing id leaves its field null.
        titleView = (TextView) findViewById(2131231601);
        messageView = (TextView) findViewById(2131230904);
        actionView = (TextView) findViewById(2131230951);
    }

    @Override
    public void setIconResource(int iconResource) {

    }

    @Override
    public void setTitleVisible(boolean isVisible) {
        titleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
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
            // An empty or null title hides the view instead of leaving a blank row, and a
            // non-empty title shows it again, so visibility follows the text.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                SafeCollections.safeSetText(titleView, title);
            }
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
            // Replaces any earlier listener on the action view; unlike the close button, no
            // dismiss is added around it.
            actionView.setOnClickListener(listener);
        }
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    @Override
    public void setCloseListener(View.OnClickListener listener) {
        // Stored rather than attached to a view, because the close button's handler reads it each
        // time it is clicked.
        this.closeListener = listener;
    }
}
