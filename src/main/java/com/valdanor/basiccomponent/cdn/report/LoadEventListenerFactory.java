/*
 * Creates LoadEventListener instances for one business type and throws at construction if that
 * type is empty. A loadId of -1 is replaced by the next value of a shared atomic counter, so such
 * calls get 0, 1, 2 in call order. Any other id passes through unchanged, and extra becomes each
 * listener's CDN IP.
 */
package com.valdanor.basiccomponent.cdn.report;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicLong;

public class LoadEventListenerFactory implements LoadEventListener.ListenerFactory {

    private final String businessType;

    private final String extra;

    public final AtomicLong idGenerator = new AtomicLong(0);

    public LoadEventListenerFactory(String businessType, String extra) {
        if(TextUtils.isEmpty(businessType)){
            throw new IllegalArgumentException("businessType represent image or iris or config and so on, can't be empty");
        }
        this.businessType = businessType;
        this.extra = extra;
    }

    @Override
    public LoadEventListener createListener(long loadId) {
        if (loadId == -1) {
            loadId = idGenerator.getAndIncrement();
        }
        return new LoadEventListener(loadId, businessType, extra);
    }

}
