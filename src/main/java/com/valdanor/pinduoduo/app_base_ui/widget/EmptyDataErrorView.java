/*
 * Empty-data error state. It inflates its layout, keeps the hint TextView, and lets callers set
 * the hint text and a drawable shown above it. Retry is not supported.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * 空白页
 */
public class EmptyDataErrorView extends AbsErrorStateView {

  private TextView hintView;

  public EmptyDataErrorView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void initViews(Context context) {
    inflate(context, R.layout.error_view_empty_data, this);
    hintView = (TextView) findViewById(2131231671);
  }

  @Override
  public void setHint(String hint) {
    SafeCollections.setTextSafe(hintView, hint);
  }

  @Override
  public void setHintDrawableResource(int resId) {
    // Zero means no drawable and leaves the current one in place; a non-zero id is placed in the
    // top slot at its intrinsic size.
    if (resId != 0) {
      hintView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
  }

  @Override
  public void setOnRetryListener(RetryListener listener) {
  }
}
