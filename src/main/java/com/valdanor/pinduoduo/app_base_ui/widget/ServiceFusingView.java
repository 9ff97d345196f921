/*
 * Error-state view shown when a service is unavailable, with a retry button that starts disabled.
 * Each time the view is made visible, a 30-second CountDownTimer shows the seconds left on the
 * button and enables it when the count finishes. The timer is cancelled on every visibility change
 * and on detach, so at most one countdown is active.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class ServiceFusingView extends AbsErrorStateView {
    private ImageView hintImage;
    private TextView hintText;
    private Button retryButton;
    private CountDownTimer countDownTimer;

    public ServiceFusingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews(Context context) {
        inflate(context, R.layout.error_view_fusing, this);

        hintImage = findViewById(R.id.iv_hint);
        hintText = findViewById(R.id.tv_hint);
        retryButton = findViewById(R.id.tv_retry);
        // Disabled from the start, so retry cannot be pressed before a countdown has run.
        retryButton.setEnabled(false);
    }

    @Override
    public void setHint(String hint) {
        SafeCollections.setText(hintText, hint);
    }

    @Override
    public void setHintDrawableResource(int resId) {
        if (resId != 0) {
            hintImage.setImageResource(resId);
        }
    }

    @Override
    public void setOnRetryListener(final RetryListener listener) {
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Cancelling first means repeated calls never leave two timers updating the same button.
        // Hiding the view stops the count without re-enabling retry.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (visibility == VISIBLE) {
            // Retry stays disabled for 30 seconds after the view is shown.
            countDownTimer = new CountDownTimer(30 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division rounds down. Example: 29500 ms shows 29s, and a last tick
                    // under 1000 ms gives 0, which enables retry early.
                    int secondsRemaining = (int) (millisUntilFinished / 1000);
                    showRetryCountdown(secondsRemaining);
                }

                @Override
                public void onFinish() {
                    showRetryCountdown(0);
                }
            };
            countDownTimer.start();
        }
    }

    private void showRetryCountdown(int secondsRemaining) {
        // Zero or less enables the button and restores the plain retry label. A positive value
        // formats the seconds with an "s" suffix into the wait message.
        if (secondsRemaining > 0) {
            retryButton.setEnabled(false);
            String countdownText = getContext().getString(R.string.error_retry_later, secondsRemaining + "s");
            retryButton.setText(countdownText);
        } else {
            retryButton.setEnabled(true);
            String retryText = getContext().getString(R.string.error_retry);
            retryButton.setText(retryText);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops pending ticks once the view leaves the window, so they no longer update the
        // button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
