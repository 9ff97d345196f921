/*
 * Keeps one shared MultiActiveAdapterImpl in a static LazyValue. Its create() builds the adapter
 * through newAdapter(), and getAdapter returns the holder's value, so construction and listener
 * registration happen inside the holder.
 */
package com.valdanor.pinduoduo.net_adapter;

import com.valdanor.pinduoduo.net_base.hera.LazyValue;

public class MultiActiveAdapterManager {
    private static LazyValue<MultiActiveAdapterImpl> adapterHolder = new LazyValue<MultiActiveAdapterImpl>() {
        @Override
        protected MultiActiveAdapterImpl create() {
            return newAdapter();
        }

        protected MultiActiveAdapterImpl newAdapter() {
            return new MultiActiveAdapterImpl();
        }
    };

    public static MultiActiveAdapterImpl getAdapter() {
        return adapterHolder.get();
    }
}
