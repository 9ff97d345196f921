package com.valdanor.pinduoduo.container;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.lifecycle.ContainerStateListener;

/**
 * Container foreground/background listeners, fed by ActivityLifecycleManager.
 */
public class ContainerRegistry {
    public static void register(ContainerStateListener listener) {
        ActivityLifecycleManager.getInstance().addContainerListener(listener);
    }
}
