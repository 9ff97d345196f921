package com.valdanor.pinduoduo.threadpool;

import androidx.annotation.NonNull;

/**
 * Handler bound to a business thread; PddHandler is the implementation.
 */
public interface ThreadHandler {
    boolean post(@NonNull String name, @NonNull Runnable r);
}
