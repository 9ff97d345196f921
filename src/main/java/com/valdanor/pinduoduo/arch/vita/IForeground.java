package com.valdanor.pinduoduo.arch.vita;

/**
 * App foreground state as vita sees it, with listeners told of each change.
 */
public interface IForeground {

    boolean isForeground();

    default boolean isBackground() {
        return !isForeground();
    }

    void setForeground(boolean foreground);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    interface Listener {
        void onForegroundChanged(boolean foreground);
    }
}
