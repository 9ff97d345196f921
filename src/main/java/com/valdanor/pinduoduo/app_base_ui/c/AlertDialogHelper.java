/*
 * Builds and shows a StandardDialog from collected texts, flags and listeners. newBuilder returns
 * a Builder whose setters store values and return the same builder for chaining. create picks a
 * dialog class, copies the stored values onto it and wraps the action and cancel listeners so the
 * dialog dismisses after them. show calls create and shows the result, except when the
 * lifecycle-protect experiment is on and the context is a FragmentActivity that is finishing, in
 * which case it only logs.
 */
package com.valdanor.pinduoduo.app_base_ui.c;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.app_base_ui.widget.CompactImageDialog;
import com.valdanor.pinduoduo.app_base_ui.widget.StandardAbDialog;
import com.valdanor.pinduoduo.app_base_ui.widget.StandardAlertDialog;
import com.valdanor.pinduoduo.app_base_ui.widget.StandardConfirmDialog;
import com.valdanor.pinduoduo.app_base_ui.widget.StandardDialog;

public class AlertDialogHelper {
  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  public static class Builder {
    /**
     * When true, the standard and alert branches in create use the ab style and also pass the flag
     * to the dialog's constructor.
     */
    private boolean abStyle;
    /**
     * Boxed so that null means "not set": create then leaves the dialog's own default in place
     * instead of overwriting it. The same holds for cancelable.
     */
    private Boolean canceledOnTouchOutside = null;
    private Boolean cancelable = null;
    private Context context;
    /**
     * Selects the class that create builds: 1 gives the alert dialog, 2 the compact image dialog,
     * 3 the confirm dialog, and any other value the ab dialog.
     */
    private int dialogType = 0;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Read once in the constructor, so a builder keeps the value it saw at creation even if the
     * experiment changes before show.
     */
    private final boolean lifecycleProtectEnabled;
    private CharSequence message;
    private View.OnClickListener negativeListener;
    private View.OnClickListener neutralListener;
    private DialogInterface.OnShowListener showListener;
    private CharSequence subtitle;
    /**
     * In create, a non-zero value makes the icon visible and is used as its resource; zero hides
     * the icon.
     */
    private int extraFlag = 0;
    private View.OnClickListener positiveListener;
    /**
     * A non-zero value is passed to setTitleColor in create; zero leaves the title color
     * untouched.
     */
    private int iconResId;
    private CharSequence title;
    private String footerText;

    private Builder(Context context) {
      lifecycleProtectEnabled = AbTestManager.getAbTest().isFlowControl(
          "ab_app_base_ui_alert_dialog_helper_enable_lifecycle_protect_5490", false);
      this.context = context;
    }

    public Builder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    public Builder setMessage(CharSequence message) {
      this.message = message;
      return this;
    }

    /**
     * This text is used as the dialog's action text, not its subtitle; see create.
     */
    public Builder setSubtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    public Builder setPositiveListener(View.OnClickListener positiveListener) {
      this.positiveListener = positiveListener;
      return this;
    }

    /**
     * In create this text becomes the dialog's subtitle, and when it is non-empty the close
     * control is made visible.
     */
    public Builder setFooterText(String footerText) {
      this.footerText = footerText;
      return this;
    }

    public Builder setNegativeListener(View.OnClickListener negativeListener) {
      this.negativeListener = negativeListener;
      return this;
    }

    public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
      this.canceledOnTouchOutside = canceledOnTouchOutside;
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setAbStyle(boolean abStyle) {
      this.abStyle = abStyle;
      return this;
    }

    /**
     * In create this listener is attached to the dialog's close control.
     */
    public Builder setNeutralListener(View.OnClickListener neutralListener) {
      this.neutralListener = neutralListener;
      return this;
    }

    public StandardDialog create() {
      final StandardDialog dialog;
      switch (this.dialogType) {
        // Although default is listed first, it only runs when no case label matches, so values
        // other than 1, 2 and 3 build the ab dialog.
        default:
          if (this.abStyle) {
            dialog = new StandardAbDialog(this.context, R.style.standard_dialog_ab, this.abStyle);
          } else {
            dialog = new StandardAbDialog(this.context, R.style.standard_dialog);
          }
          break;
        case 2:
          dialog = new CompactImageDialog(this.context, R.style.image_dialog);
          break;
        case 3:
          dialog = new StandardConfirmDialog(this.context, R.style.image_dialog);
          break;
        case 1:
          if (this.abStyle) {
            dialog = new StandardAlertDialog(this.context, R.style.standard_dialog_ab, this.abStyle);
          } else {
            dialog = new StandardAlertDialog(this.context, R.style.standard_dialog);
          }
          break;
      }
      // A null or empty message sets an empty string and hides the message view.
      boolean bool = TextUtils.isEmpty(this.message);
      dialog.setMessage(bool ? "" : this.message, true);
      dialog.setMessageVisible(!bool);
      // Font size and color depend on whether a title is set: the size is 17dp without a title and
      // 14dp with one, in density-independent units.
      dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextUtils.isEmpty(this.title) ? 17.0F : 14.0F);
      dialog.setMessageColor(!TextUtils.isEmpty(this.title) ? -10987173 : -15395562);
      dialog.setTitle(this.title);
      // XOR with true negates the emptiness check, so the title shows only when it is non-empty;
      // the action and close lines below work the same way.
      dialog.setTitleVisible(TextUtils.isEmpty(this.title) ^true);
      dialog.setActionText(this.subtitle);
      dialog.setActionVisible(TextUtils.isEmpty(this.subtitle) ^true);
      dialog.setSubtitle(this.footerText);
      dialog.setCloseVisible(TextUtils.isEmpty(this.footerText) ^true);

      // The positive listener runs first, then the dialog dismisses whether or not a listener was
      // set.
      dialog.setActionListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (Builder.this.positiveListener != null) {
            Builder.this.positiveListener.onClick(v);
          }
          dialog.dismiss();
        }
      });

      // The negative listener is wrapped the same way, through the dialog's setOnCancelListener,
      // which takes a View.OnClickListener.
      dialog.setOnCancelListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (Builder.this.negativeListener != null) {
            Builder.this.negativeListener.onClick(v);
          }
          dialog.dismiss();
        }
      });

      // The dismiss listener is passed even when it is null, while the show listener is set only
      // when present.
      dialog.setOnDismissListener(this.dismissListener);
      if (this.showListener != null) {
        dialog.setOnShowListener(this.showListener);
      }
      dialog.setCloseListener(this.neutralListener);

      if (this.extraFlag != 0) {
        dialog.setIconVisible(true);
        dialog.setIconResource(this.extraFlag);
      } else {
        dialog.setIconVisible(false);
      }

      // Only flags the caller set explicitly reach the dialog; NullUnboxGuard unboxes a Boolean
      // that is already known to be non-null here.
      if (this.canceledOnTouchOutside != null) {
        dialog.setCanceledOnTouchOutside(NullUnboxGuard.unboxBoolean(this.canceledOnTouchOutside));
      }
      if (this.cancelable != null) {
        dialog.setCancelable(NullUnboxGuard.unboxBoolean(this.cancelable));
      }
      if (this.iconResId != 0) {
        dialog.setTitleColor(this.iconResId);
      }
      return dialog;
    }

    /**
     * Each call builds a new dialog through create, so calling show twice shows two dialogs.
     */
    public void show() {
      if (this.lifecycleProtectEnabled) {
        Context localContext = this.context;
        // Only a FragmentActivity is checked for finishing; any other context shows the dialog
        // directly, even with protection on.
        if ((localContext instanceof FragmentActivity)) {
          if (((FragmentActivity) localContext).isFinishing()) {
            com.valdanor.core.log.Logger2.i("AlertDialogHelper", "activity is not running!");
          } else {
            create().show();
          }
        } else {
          create().show();
        }
      } else {
        create().show();
      }
    }
  }
}
