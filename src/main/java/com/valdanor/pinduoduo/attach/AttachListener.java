package com.valdanor.pinduoduo.attach;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a list item's view is attached to or detached from the window, or recycled.
 */
public interface AttachListener {
    void onHolderAttached(RecyclerView.ViewHolder holder);

    void onHolderDetached(RecyclerView.ViewHolder holder);

    void onHolderRecycled(RecyclerView.ViewHolder holder);
}
