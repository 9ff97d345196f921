/*
 * A text view whose getText returns an empty string while its flag is on, which is also the
 * default when the flag is unset; otherwise it returns the normal text.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.valdanor.core.abtest.AbTestManager;

public class PrivacyTextView extends AppCompatTextView {

  public PrivacyTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PrivacyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public CharSequence getText() {
    if (AbTestManager.getAbTest().isFlowControl(
        "ab_privacy_tv_enable_return_empty_4880", true)) {
      return "";
    }

    return super.getText();
  }
}
