/*
 * Builds a one- or two-button alert whose content is set through chained setters before showing.
 * createView picks one of two layouts, binds the views and calls applyContent, which hides each
 * view whose text is empty or whose icon is zero. Nothing applies the content again later, so
 * every setter must be called before the view is created. A button tap dismisses first and then
 * notifies the ButtonListener. show catches any exception from the fragment transaction and logs
 * its stack trace.
 */
package com.valdanor.foundation.uikit.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.Debounce;

public class CommonAlertDialog extends BaseDialog implements View.OnClickListener {
  private final String TAG = "CommonAlertDialog";
  private String titleText;
  private String messageText;
  private String leftButtonText;
  private String rightButtonText;
  private ButtonListener buttonListener;
  private TextView leftButton;
  private TextView rightButton;
  private TextView titleView;
  private TextView messageView;
  private ImageView iconView;
  private View leftDivider;
  private int iconRes;
  private View titleDivider;
  /**
   * Passed to setTextAlignment unchanged, so it should be one of View's TEXT_ALIGNMENT constants;
   * the default is centered.
   */
  private int messageAlignment = View.TEXT_ALIGNMENT_CENTER;
  /**
   * Read only in createView, so changing it after the view exists has no effect.
   */
  private boolean useV2Layout = false;

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container) {
    View view;
    if (useV2Layout) {
      view = inflater.inflate(R.layout.dialog_common_alert_v2, container, false);
    } else {
      view = inflater.inflate(R.layout.dialog_common_alert, container, false);
    }
    leftButton = view.findViewById(R.id.left_button);
    rightButton = view.findViewById(R.id.right_button);
    iconView = view.findViewById(R.id.icon);
    titleView = view.findViewById(R.id.title);
    messageView = view.findViewById(R.id.content);
    // Lets a long message scroll inside its TextView.
    messageView.setMovementMethod(new ScrollingMovementMethod());
    leftDivider = view.findViewById(R.id.left_white_line);
    titleDivider = view.findViewById(R.id.bottom_line);
    // The close control is optional: only a layout that contains ll_close gets it, and it
    // dismisses without telling the listener.
    View close = view.findViewById(R.id.ll_close);
    if (close != null) {
      close.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });
    }
    applyContent();
    return view;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  private void applyContent() {
    leftButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
    messageView.setTextAlignment(messageAlignment);
    // TextUtils.isEmpty treats null and "" alike, so an unset title and an empty title both hide
    // the view.
    if (TextUtils.isEmpty(titleText)) {
      titleView.setVisibility(View.GONE);
    } else {
      SafeCollections.setText(titleView, titleText);
      titleView.setVisibility(View.VISIBLE);
    }
    if (TextUtils.isEmpty(messageText)) {
      messageView.setVisibility(View.GONE);
      //标题就要有更大的margin top
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
      // dip2px converts 28dp into pixels for the current screen density.
      params.topMargin = ScreenUtil.dip2px(28);
      titleView.setLayoutParams(params);
      // The title divider gets the same 28dp top margin. Both casts require the parent layouts to
      // supply MarginLayoutParams.
      ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) titleDivider.getLayoutParams();
      params1.topMargin = ScreenUtil.dip2px(28);
      titleDivider.setLayoutParams(params1);
    } else {
      SafeCollections.setText(messageView, messageText);
      messageView.setVisibility(View.VISIBLE);
    }
    // Zero marks "no icon", which covers setIcon never being called and setIcon(0).
    if(iconRes == 0){
      SafeCollections.setVisibility(iconView, View.GONE);
    }else{
      iconView.setImageResource(iconRes);
      SafeCollections.setVisibility(iconView, View.VISIBLE);
    }
    // The left divider is shown and hidden together with the left button, so a dialog with only a
    // right button shows no separator.
    if (TextUtils.isEmpty(leftButtonText)) {
      leftButton.setVisibility(View.GONE);
      SafeCollections.setVisibility(leftDivider, View.GONE);
    } else {
      SafeCollections.setText(leftButton, leftButtonText);
      leftButton.setVisibility(View.VISIBLE);
      SafeCollections.setVisibility(leftDivider, View.VISIBLE);
    }
    if (TextUtils.isEmpty(rightButtonText)) {
      rightButton.setVisibility(View.GONE);
    } else {
      SafeCollections.setText(rightButton, rightButtonText);
      rightButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v) {
    if (Debounce.isRapidClick()) {
      return;
    }
    if (v.getId() == R.id.left_button) {
      // Dismissal is requested before the callback runs, so anything the listener opens appears
      // while this dialog is closing.
      dismiss();
      if (buttonListener != null) {
        buttonListener.onLeftClick(v);
      }
    } else if (v.getId() == R.id.right_button) {
      dismiss();
      if (buttonListener != null) {
        buttonListener.onRightClick(v);
      }
    }
  }

  public CommonAlertDialog setButtonListener(ButtonListener buttonListener) {
    this.buttonListener = buttonListener;
    return this;
  }

  public CommonAlertDialog setTitle(String title) {
    this.titleText = title;
    return this;
  }

  public CommonAlertDialog setMessage(String message) {
    this.messageText = message;
    return this;
  }

  public CommonAlertDialog setButtons(String leftText, String rightText) {
    this.leftButtonText = leftText;
    this.rightButtonText = rightText;
    return this;
  }

  public CommonAlertDialog setIcon(int imgRes){
    this.iconRes = imgRes;
    return this;
  }

  public CommonAlertDialog setMessageAlignment(int alignment) {
    this.messageAlignment = alignment;
    return this;
  }

  public CommonAlertDialog setV2Layout(boolean useV2Layout) {
    this.useV2Layout = useV2Layout;
    return this;
  }

  @Override
  public void show(FragmentManager fragmentManager, String tag) {
    try {
      super.show(fragmentManager, tag);
    } catch (Exception e) {
      // Any exception from showing is logged with its stack trace and otherwise ignored, so the
      // dialog does not appear and the caller is not told.
      PLog.i(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Both methods default to doing nothing, so a caller implements only the button it cares about;
   * with no abstract method, the interface cannot be written as a lambda.
   */
  public interface ButtonListener {
    default void onLeftClick(View view) {}

    default void onRightClick(View view) {}
  }
}
