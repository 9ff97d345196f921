/*
 * Drives one banner through its slide-in. On start it fills the text and installs the tap handler.
 * On end it marks the holder S_SHOWING, stamps the show time and posts the timed hide. Its fields
 * are shared with ContentClickListener and DisappearRunnable, which read them back through the
 * reference passed to them.
 */
package com.valdanor.deliver.message.notification;

import android.view.View;
import android.view.animation.Animation;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.message.entity.Message;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

public class ShowAnimationListener implements Animation.AnimationListener {
    final View view;
    final Message message;
    final GlobalNotificationView notification;
    final GlobalNotificationViewHolder holder;

    ShowAnimationListener(GlobalNotificationViewHolder holder,
            GlobalNotificationView notification,
            Message message, View view) {
        this.holder = holder;
        this.notification = notification;
        this.message = message;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        PLog.i(GlobalNotificationViewHolder.class.getSimpleName(),
                "NotificationView onAnimationStart:" + System.identityHashCode(notification));
        notification.bind(message);

        view.setOnClickListener(new ContentClickListener(this));
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        PLog.i(GlobalNotificationViewHolder.class.getSimpleName(), "NotificationView onAnimationEnd");
        view.setVisibility(View.VISIBLE);
        holder.state.setShowState(GlobalNotificationViewHolder.State.S_SHOWING);
        // The time recorded here is what scheduleShow measures its 2500 ms slot from.
        holder.state.setShowTime(TimeStamp.getRealLocalTimeV2());
        // The hide is posted on the holder's handler, so a swipe that clears that handler cancels
        // it.
        holder.handler.postDelayed(new DisappearRunnable(this), holder.displayDuration);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
