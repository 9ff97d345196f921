package com.valdanor.pinduoduo.widget.scroll.listener;

/**
 * Told the new and old scroll position each time a scrolling view moves.
 */
public interface ScrollChangeListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
