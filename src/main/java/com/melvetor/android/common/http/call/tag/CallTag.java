package com.melvetor.android.common.http.call.tag;

import com.valdanor.pinduoduo.net_base.hera.model.Options;

/**
 * A request tag that wraps the caller's own tag together with the call's options.
 */
public class CallTag {
    private final Object rawTag;
    private final Options options;

    public CallTag(Object rawTag, Options options) {
        this.rawTag = rawTag;
        this.options = options;
    }

    public Object getRawTag() {
        return rawTag;
    }

    public Options getOptions() {
        return options;
    }
}
