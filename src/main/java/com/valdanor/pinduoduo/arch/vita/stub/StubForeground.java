/*
 * Foreground state fixed at true: setForeground and listener calls are ignored, so isForeground
 * never changes and no listener is notified.
 */
package com.valdanor.pinduoduo.arch.vita.stub;

import com.valdanor.pinduoduo.arch.vita.IForeground;

/**
 * 前后台状态的空实现，始终视为前台
 */
public class StubForeground implements IForeground {

    @Override
    public boolean isForeground() {
        return true;
    }

    @Override
    public void setForeground(boolean foreground) {
    }

    @Override
    public void addListener(Listener listener) {
    }
    @Override
    public void removeListener(Listener listener) {
    }
}
