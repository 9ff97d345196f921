/*
 * Adapts an AB-API global listener to the config library's GlobalListener type, forwarding each
 * config, AB and version callback unchanged. Hash and equality go by the wrapped listener, so a
 * new adapter built around the same listener equals any earlier one.
 */
package com.valdanor.startup.core;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.GlobalListener;

public class AbGlobalListenerAdapter extends GlobalListener {

    public com.valdanor.core.ab.api.GlobalListener abListener;

    public AbGlobalListenerAdapter(com.valdanor.core.ab.api.GlobalListener abListener) {
        this.abListener = abListener;
    }

    @Override
    public void onConfigChanged() {
        abListener.onConfigChanged();
    }

    @Override
    public void onABChanged() {
        abListener.onABChanged();
    }

    @Override
    public void onVerChanged(int type, String newVer) {
        abListener.onVerChanged(type, newVer);
    }

    /**
     * Kept consistent with equals: both read only the wrapped listener, so equal adapters hash
     * alike.
     */
    @Override
    public int hashCode() {
        return SafeCollections.hash(abListener);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbGlobalListenerAdapter)) {
            return false;
        }
        AbGlobalListenerAdapter that = (AbGlobalListenerAdapter) obj;

        return abListener.equals(that.abListener);
    }
}
