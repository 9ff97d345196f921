/*
 * Error state that offers a way back to the previous page. It inflates its own layout, shows a
 * hint text and finishes the hosting activity when the back button is tapped. The drawable and
 * retry setters do nothing here.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class BackPrePageView extends AbsErrorStateView {

  private TextView hintView;

  public BackPrePageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void initViews(Context context) {
    inflate(context, R.layout.error_view_back_pre_page, this);
    hintView = (TextView) findViewById(2131231676);
    // The click casts the view's context to Activity, so this view must be created with an
    // Activity context.
    findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ((Activity) context).finish();
      }
    });
  }

  @Override
  public void setHint(String hint) {
    // setTextSafe is used here to write the hint into hintView.
    SafeCollections.setTextSafe(hintView, hint);
  }

  @Override
  public void setHintDrawableResource(int resId) {
  }

  @Override
  public void setOnRetryListener(RetryListener listener) {
  }
}
