/*
 * Alert dialog whose right button is locked behind a countdown: the button shows the seconds left
 * and becomes clickable when the timer ends. Content is set through chained setters and applied
 * once in createView by applyContent, which mirrors CommonAlertDialog and reuses its
 * ButtonListener. The countdown starts while the view is built, so the duration must be set before
 * showing. With a duration of zero or less, the button is enabled straight away, and with no
 * right-button text it is hidden.
 */
package com.valdanor.foundation.uikit.dialog;

import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.pinduoduo.widget.CountDownCallback;
import com.valdanor.pinduoduo.widget.CountDownTextView;

public class CommonCountDownDialog extends BaseDialog implements View.OnClickListener {
  private String titleText;
  private String messageText;
  private String leftButtonText;
  private String rightButtonText;
  private CommonAlertDialog.ButtonListener buttonListener;
  private TextView leftButton;
  CountDownTextView rightButton;
  private TextView titleView;
  private TextView messageView;
  private ImageView iconView;
  private View leftDivider;
  private int iconRes;
  private int messageAlignment = View.TEXT_ALIGNMENT_CENTER;
  /**
   * In milliseconds; 3000 keeps the right button disabled for three seconds unless
   * setCountDownDuration changes it.
   */
  int countDownDuration = 3000;

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container) {
    View view;
    view = inflater.inflate(R.layout.common_count_down_dialog, container, false);
    leftButton = view.findViewById(R.id.left_button);
    rightButton = view.findViewById(R.id.right_button);
    iconView = view.findViewById(R.id.icon);
    titleView = view.findViewById(R.id.title);
    messageView = view.findViewById(R.id.content);
    messageView.setMovementMethod(new ScrollingMovementMethod());
    leftDivider = view.findViewById(R.id.left_white_line);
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

  private void applyContent() {
    leftButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
    messageView.setTextAlignment(messageAlignment);
    if (TextUtils.isEmpty(titleText)) {
      titleView.setVisibility(View.GONE);
    } else {
      SafeCollections.setText(titleView, titleText);
      titleView.setVisibility(View.VISIBLE);
    }
    if (TextUtils.isEmpty(messageText)) {
      messageView.setVisibility(View.GONE);
    } else {
      SafeCollections.setText(messageView, messageText);
      messageView.setVisibility(View.VISIBLE);
    }
    if (iconRes == 0) {
      SafeCollections.setVisibility(iconView, View.GONE);
    } else {
      iconView.setImageResource(iconRes);
      SafeCollections.setVisibility(iconView, View.VISIBLE);
    }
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
      // Initial label before the first tick; onTick replaces it with the label plus the seconds
      // suffix.
      rightButton.setText(rightButtonText);
      rightButton.setVisibility(View.VISIBLE);
      rightButton.setCountDownListener(new CountDownCallback() {
        @Override
        public void onFinish() {
          super.onFinish();
          // Re-enables the button disabled below and restores the plain label without the counter.
          rightButton.setEnabled(true);
          rightButton.setText(rightButtonText);
        }

        @Override
        public void onTick(long millisUntilFinished, long tickDruation) {
          super.onTick(millisUntilFinished, tickDruation);
          // Worked trace: with rightButtonText "OK", millisUntilFinished 2000 and a 1000 ms tick,
          // (2000 - 1000 + 1000) / 1000 = 2, so the label reads "OK(2s)". Integer division drops
          // the remainder, so 2999 also gives 2.
          String text = rightButtonText + "(" + (millisUntilFinished - tickDruation + 1000L) / 1000L + "s)";
          rightButton.setText(text);
        }
      });
      // The listener is attached even when the countdown is skipped; a duration of zero or less
      // leaves the button enabled from the start.
      if (countDownDuration > 0) {
        rightButton.setEnabled(false);
        // The countdown gets an absolute end time, the current local time plus the duration, and
        // ticks every 1000 ms.
        rightButton.startWithInterval(TimeStamp.getRealLocalTimeV2() + countDownDuration, 1000L);
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (Debounce.isRapidClick()) {
      return;
    }
    if (v.getId() == R.id.left_button) {
      dismiss();
      if (buttonListener != null) {
        buttonListener.onLeftClick(v);
      }
    } else if (v.getId() == R.id.right_button) {
      // Dismisses before notifying, as CommonAlertDialog does.
      dismiss();
      if (buttonListener != null) {
        buttonListener.onRightClick(v);
      }
    }
  }
  public CommonCountDownDialog setButtonListener(CommonAlertDialog.ButtonListener buttonListener) {
    this.buttonListener = buttonListener;
    return this;
  }

  public CommonCountDownDialog setTitle(String title) {
    this.titleText = title;
    return this;
  }

  public CommonCountDownDialog setMessage(String message) {
    this.messageText = message;
    return this;
  }

  public CommonCountDownDialog setButtons(String leftText, String rightText) {
    this.leftButtonText = leftText;
    this.rightButtonText = rightText;
    return this;
  }

  public CommonCountDownDialog setIcon(int imgRes) {
    this.iconRes = imgRes;
    return this;
  }

  public CommonCountDownDialog setMessageAlignment(int alignment) {
    this.messageAlignment = alignment;
    return this;
  }

  /**
   * Must be called before the view is created, because the value is read only when the countdown
   * starts in applyContent.
   */
  public CommonCountDownDialog setCountDownDuration(int millis) {
    countDownDuration = millis;
    return this;
  }
}
