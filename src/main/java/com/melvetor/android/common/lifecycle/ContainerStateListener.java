/*
 * Container foreground and background callbacks; both default to no-ops.
 */
package com.melvetor.android.common.lifecycle;

public interface ContainerStateListener {

    default void onContainerBackground() {}

    default void onContainerForeground() {}
}
