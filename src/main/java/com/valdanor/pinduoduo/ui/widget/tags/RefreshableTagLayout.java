package com.valdanor.pinduoduo.ui.widget.tags;

/**
 * A tag layout that rebuilds its children from its adapter (LayoutDataObserver calls refresh on
 * each data change).
 */
public interface RefreshableTagLayout {
    void refresh();
}
