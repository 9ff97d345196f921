/*
 * Stores hint text, a hint drawable id and a retry listener for an error view that does not exist
 * yet, then applies them when the ViewStub is inflated. Callers set values first and then call
 * inflate once. Values set after that are kept here but never reach the inflated view.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewStub;

public class ErrorStateInflater implements ErrorStateApi {

    private ViewStub viewStub;

    private String hint;

    private RetryListener retryListener;

    private int hintDrawableResId;

    private Context context;

    public ErrorStateInflater(Context context, ViewStub viewStub) {
        this.context = context;
        this.viewStub = viewStub;
    }

    @Override
    public void attachContext(Context context) {
    }

    @Override
    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public void setHintDrawableResource(int drawableResId) {
        this.hintDrawableResId = drawableResId;
    }

    @Override
    public void setOnRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Casts the inflated stub to AbsErrorStateView and forwards only the values that were given: a
     * non-empty hint, a non-null listener and a positive drawable id. A zero or negative id leaves
     * the view's drawable untouched.
     */
    public AbsErrorStateView inflate() {
        AbsErrorStateView absErrorStateView = (AbsErrorStateView) viewStub.inflate();
        if (!TextUtils.isEmpty(hint)) {
            absErrorStateView.setHint(hint);
        }
        if (this.retryListener != null) {
            absErrorStateView.setOnRetryListener(retryListener);
        }
        if (hintDrawableResId > 0) {
            absErrorStateView.setHintDrawableResource(hintDrawableResId);
        }
        return absErrorStateView;
    }
}
