/*
 * Forwards every data set change reported by an adapter to the host layout's refresh, which drops
 * and rebuilds the tag child views.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.database.DataSetObserver;

public class LayoutDataObserver extends DataSetObserver {

    private RefreshableTagLayout host;

    public LayoutDataObserver(RefreshableTagLayout host) {
        this.host = host;
    }

    @Override
    public void onChanged() {
        host.refresh();
    }
}
