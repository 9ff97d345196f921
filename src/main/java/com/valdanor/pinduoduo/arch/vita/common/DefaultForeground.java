package com.valdanor.pinduoduo.arch.vita.common;

import com.melvetor.android.common.lifecycle.AppStateListener;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.lifecycle.AppForegroundMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Foreground state from the app's lifecycle monitor. Front and background switches of the app are
 * passed on to the listeners.
 */
public class DefaultForeground implements IForeground, AppStateListener {

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile Boolean foreground;

    public DefaultForeground() {
        AppForegroundMonitor.addListener(this);
    }

    @Override
    public boolean isForeground() {
        Boolean state = foreground;
        return state != null ? state : AppForegroundMonitor.isForeground();
    }

    @Override
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        for (Listener listener : listeners) {
            listener.onForegroundChanged(foreground);
        }
    }

    @Override
    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onAppFront() {
        setForeground(true);
    }

    @Override
    public void onAppBackground() {
        setForeground(false);
    }
}
