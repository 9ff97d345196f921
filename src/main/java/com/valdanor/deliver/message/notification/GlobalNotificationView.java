/*
 * Builds one notification banner whose constructor inflates the layout and attaches it to the
 * given parent at once, so creating an instance already puts it in the hierarchy. bind then fills
 * title and content. dismiss removes the banner without animation by hiding it and detaching it on
 * a later pass of the parent's message queue.
 */
package com.valdanor.deliver.message.notification;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.message.entity.Message;

/**
 * Description : 全局通知展示View
 */
public class GlobalNotificationView {

    private ViewGroup parent;
    private View view;
    private TextView titleView, contentView;

    public GlobalNotificationView(ViewGroup parent, int topMargin) {
        Context context = parent.getContext();
        this.parent = parent;
        view = LayoutInflater.from(context)
                .inflate(R.layout.send_toast, parent, false);
        titleView = view.findViewById(R.id.tv_title_tip);
        contentView = view.findViewById(R.id.tv_content_tip);
        // FrameLayout params are applied, so the banner spans the full width and sits topMargin
        // pixels below the parent's top.
        addToParent(parent, view, topMargin);
    }

    public ViewGroup getParent() {
        return parent;
    }

    public View getView() {
        return view;
    }

    public void bind(Message message) {
        if (message != null) {
            setTitle(message.title);
            setContent(message.content);
        }
    }

    public void dismiss() {
        final Animation animation = getView().getAnimation();
        if (animation != null) {
            getView().clearAnimation();
            animation.cancel();
        }
        getView().setOnClickListener(null);
        getView().setVisibility(View.GONE);
        // The identity hash only tags the log line, so it can be matched with the onAnimationStart
        // log in ShowAnimationListener.
        int index = System.identityHashCode(this);
        // Removal is posted rather than done now, so a dismiss called from inside this view's own
        // click handling does not detach the view mid-dispatch.
        getParent().post(new Runnable() {
            @Override
            public void run() {
                getParent().removeView(getView());
                PLog.i("GlobalNotificationViewNew",
                        "Global Notification "
                                + "Disappear:" + index);
            }
        });
    }


    private void addToParent(ViewGroup parent, View child, int topMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = topMargin;
        parent.addView(child, params);
    }


    /**
     * A null or empty title leaves whatever text the layout already shows; the same holds for
     * content below.
     */
    private void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    private void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
    }
}
