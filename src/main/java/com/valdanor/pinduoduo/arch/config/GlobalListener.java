/*
 * Base for global change callbacks: every method is an empty hook, so subclasses override only the
 * events they need.
 */
package com.valdanor.pinduoduo.arch.config;

public abstract class GlobalListener {
    public static final int TYPE_AB = 1;
    public static final int TYPE_CONFIG = 2;
    public static final int TYPE_MONICA = 3;

    public void onConfigChanged() {
    }

    public void onABChanged() {
    }

    public void onVerChanged(int type, String newVer) {
    }

    public @interface Type {}
}
