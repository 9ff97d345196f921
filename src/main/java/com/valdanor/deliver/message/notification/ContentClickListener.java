/*
 * Handles a tap on a shown banner. Only while the holder reports S_SHOWING does it remove the view
 * at once, and it then opens the message's jump URL if the activity is still alive.
 */
package com.valdanor.deliver.message.notification;

import android.view.View;

public class ContentClickListener implements View.OnClickListener {
    final ShowAnimationListener listener;

    ContentClickListener(ShowAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener.holder.state.getShowState() == GlobalNotificationViewHolder.State.S_SHOWING) {
            listener.notification.dismiss();
            if (listener.holder.isActivityAlive() && null != listener.message) {
                listener.holder.openUrl(listener.holder.activity, listener.message.jumpUrl);
            }
        }
    }
}
