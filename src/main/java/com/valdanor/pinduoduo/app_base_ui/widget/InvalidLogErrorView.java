/*
 * Error-state view whose retry button can send the user through a login step instead of retrying
 * directly. inflateViews finds the child views and stores the context, and the hint setters adjust
 * text and image. On each retry click, a flow-control check decides between calling the routed
 * consumer's login and calling the listener's onRetry.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

public class InvalidLogErrorView extends AbsErrorStateView {

    /**
     * Public, so callers can reach the info child directly after inflateViews has run.
     */
    public View infoView;
    private IconView iconView;
    private ImageView hintImageView;
    private TextView hintView;
    /**
     * Captured in inflateViews and handed to the consumer's login. It is null until inflateViews
     * runs.
     */
    private Context context;

    /**
     * Resolved through Router on the first login-path click and reused for later clicks.
     */
    private IInvalidLogErrorViewConsumer consumer;


    public InvalidLogErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateViews(Context context) {
        inflate(context, R.layout.error_view_invalid_log, this);
        iconView = (IconView) findViewById(R.id.icon_view);
        hintImageView = (ImageView) findViewById(R.id.hint_image_view);
        hintView = (TextView) findViewById(R.id.hint_view);
        infoView = findViewById(R.id.info_view);
        this.context = context;
    }

    @Override
    public void setHint(String hintText) {
        SafeCollections.setText(hintView, hintText);

    }

    @Override
    public void setHintDrawableResource(int resId) {
        // A zero id is ignored. Otherwise the image replaces the icon and gets a top margin of 26%
        // of the display height, e.g. a 2000 px display gives 520 px. The cast requires the
        // image's layout params to be MarginLayoutParams.
        if (resId != 0) {
            hintImageView.setImageResource(resId);
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) hintImageView.getLayoutParams();
            marginLayoutParams.topMargin = (int) (ScreenUtil.getDisplayHeightV2(getContext()) * 0.26f);
            hintImageView.setLayoutParams(marginLayoutParams);
            SafeCollections.setVisibility(hintImageView, View.VISIBLE);
            iconView.setVisibility(GONE);
        }
    }

    @Override
    public void setOnRetryListener(final RetryListener listener) {
        findViewById(R.id.retry_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Evaluated on every click rather than once when the listener is set.
                boolean isNeedLogin = AbTestManager.getAbTest().isFlowControl("ab_base_ui_need_login_6360", true);
                if (isNeedLogin) {
                    // Only the login path is debounced; a rapid repeat click is dropped before any
                    // Router lookup.
                    if (Debounce.isRapidClick()) {
                        return;
                    }
                    if (consumer == null) {
                        consumer = Router.build("InvalidLogErrorViewConsumer").getModuleService(IInvalidLogErrorViewConsumer.class);
                    }
                    consumer.login(context, listener);
                } else {
                    if (listener != null) {
                        listener.onRetry();
                    }
                }
            }
        });
    }

}
