/*
 * App-level lifecycle callbacks; each defaults to a no-op, so implementers override only the ones
 * they need.
 */
package com.melvetor.android.common.lifecycle;

public interface AppStateListener {
    default void onAppStart() {
    }

    default void onAppBackground() {
    }

    default void onAppExit() {
    }

    default void onAppFront() {
    }
}
