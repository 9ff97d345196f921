/*
 * Degraded-service error view whose only control is a retry button. Each retry click calls the
 * listener and starts a 10-second countdown. During the countdown the button is disabled and shows
 * the seconds left; at the end it is re-enabled with a retry-again label. Hint text and drawable
 * calls leave the view unchanged.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.lang.ref.WeakReference;

public class NewYearDownGradeErrorView extends AbsErrorStateView {

    private TextView retryButton;


    public NewYearDownGradeErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateViews(Context context) {
        inflate(context, R.layout.error_view_new_year_down_grade, this);
        retryButton = (TextView) findViewById(R.id.retry_button);
    }

    @Override
    public void setHint(String hintText) {

    }

    @Override
    public void setHintDrawableResource(int resId) {

    }

    @Override
    public void setOnRetryListener(final RetryListener listener) {

        // Needs inflateViews to have set retryButton. The timer reaches the button only through
        // this weak reference and skips its updates once the reference has been cleared.
        final WeakReference<TextView> buttonRef = new WeakReference<>(retryButton);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, a click neither starts the countdown nor retries.
                if (listener == null) {
                    return;
                }

                // Runs 10000 ms in total with a tick every 1000 ms. The tick text shows whole
                // seconds left, e.g. 7400 ms shows 7.
                new CountDownTimer(10000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        TextView retryTextView = buttonRef.get();
                        if (retryTextView != null) {
                            retryTextView.setEnabled(false);
                            SafeCollections.setText(retryTextView, getContext().getString(R.string.error_network_down_grade_refresh_seconds,
                                    millisUntilFinished / 1000));
                        }
                    }

                    @Override
                    public void onFinish() {
                        TextView retryTextView = buttonRef.get();
                        if (retryTextView != null) {
                            retryTextView.setEnabled(true);
                            SafeCollections.setText(retryTextView, getContext().getString(R.string.error_network_down_grade_retry_again));
                        }
                    }
                }.start();
                // Called right after the countdown starts. Further clicks are held off only by the
                // ticks disabling the button.
                listener.onRetry();
            }
        });
    }
}
