/*
 * Posted by ShowAnimationListener once the display duration has passed; it starts the animated
 * hide of the banner, which does nothing if a tap has already made the view GONE.
 */
package com.valdanor.deliver.message.notification;

import com.tencent.mars.xlog.PLog;

public class DisappearRunnable implements Runnable {
    final ShowAnimationListener listener;

    DisappearRunnable(ShowAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.holder.dismissView(listener.view);
        PLog.i(GlobalNotificationViewHolder.class.getSimpleName(),
                "onAnimationEnd disappearAnimation");
    }
}
