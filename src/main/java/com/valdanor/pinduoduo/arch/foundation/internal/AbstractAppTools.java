/*
 * Base AppTools that holds the channel value subclasses fill in and derives a composite channel
 * string from it.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;

public abstract class AbstractAppTools implements AppTools {

    protected Valuable<String> channelV2;

    @Override
    public Valuable<String> channelV2() {
        return channelV2;
    }

    /**
     * Falls back to "UNKNOWN" when the channel is empty or already "UNKNOWN", when channelV2 is
     * still null, or when get throws. For example, "" or a failed signature read gives "UNKNOWN",
     * while "abc" is returned unchanged.
     */
    @Override
    public String channelComposite() {
        try {
            String channel = channelV2.get();
            if (!TextUtils.isEmpty(channel) && !"UNKNOWN".equals(channel)) {
                return channel;
            }
        } catch (Throwable e) {
            //ignore
        }
        return "UNKNOWN";
    }
}
