/*
 * Contract for mall page components: view creation, batch-mode and selection callbacks, and
 * message unregistration.
 */
package com.valdanor.deliver.assignment.mall.component;

import android.content.Context;
import android.view.View;

public interface MallPageCallback {
    View createView(Context context);

    void onAllSelectedChanged();

    void onBatchModeSwitch(boolean isBatchMode);

    void onEndOperate();

    void unregisterReceiver();
}
