/*
 * Forwards tracked events to an optional InnerTracker. Until setImpl installs one, track only
 * checks extra and then drops the event. Builder gathers fields and calls track once on fire,
 * after which every further call on it throws IllegalStateException.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import com.valdanor.pinduoduo.arch.foundation.ITracker;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.util.HashMap;
import java.util.Map;

/**
 * 该类中默认不会实现真正的追踪逻辑，除非调用{@link ITracker#setImpl(InnerTracker)}设置具体的策略。
 *
 **/
public class TrackerImpl implements ITracker {
    private InnerTracker inner;

    @Override
    public synchronized ITracker setImpl(InnerTracker tracker) {
        // A null implementation is rejected; calling again replaces the previous one.
        this.inner = Objects.requireNonNull(tracker, "tracker == null");
        return this;
    }

    @Override
    public void track(int module, int errorCode, String errorMsg, String url, String serverIp, Map<String, String> extra) {
        // extra is checked before the implementation, so a null map is rejected even when the
        // event would be dropped.
        Objects.requireNonNull(extra, "extra == null");
        // Copying the field into a local means the null check and the call use the same reference
        // even if setImpl runs at the same time.
        InnerTracker inner = this.inner;
        if (inner != null) {
            inner.doTrack(module, errorCode, errorMsg, url, serverIp, extra);
        }
    }

    @Override
    public IBuilder newBuilder() {
        return new Builder(this);
    }

    /**
     * Unset numeric fields stay 0 and strings null; extra starts empty, so fire never passes a
     * null map.
     */
    class Builder implements IBuilder {
        private final ITracker tracker;
        private final Map<String, String> extra = new HashMap<>();
        private int module;
        private int errorCode;
        private String errorMsg;
        private String url;
        private boolean closed = false;
        private String serverIp;

        Builder(ITracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public Builder errorCode(int errorCode) {
            ensureOpen();
            this.errorCode = errorCode;
            return this;
        }

        @Override
        public IBuilder errorMsg(String errorMsg) {
            ensureOpen();
            this.errorMsg = errorMsg;
            return this;
        }

        @Override
        public Builder module(int module) {
            ensureOpen();
            this.module = module;
            return this;
        }

        @Override
        public IBuilder url(String url) {
            ensureOpen();
            this.url = url;
            return this;
        }

        @Override
        public IBuilder serverIp(String serverIp) {
            ensureOpen();
            this.serverIp = serverIp;
            return this;
        }

        @Override
        public Builder put(String key, String value) {
            ensureOpen();
            this.extra.put(key, value);
            return this;
        }

        @Override
        public Builder putAll(Map<String, String> extra) {
            ensureOpen();
            // A null map is rejected here instead of failing later inside track.
            this.extra.putAll(Objects.requireNonNull(extra, "extra == null"));
            return this;
        }

        private void ensureOpen() {
            if (closed) {
                throw new IllegalStateException("Already closed.");
            }
        }

        /**
         * closed is set before track is called, so the builder cannot be reused even if track
         * throws. The builder's own extra map is passed, not a copy.
         */
        @Override
        public void fire() {
            ensureOpen();
            this.closed = true;
            tracker.track(module, errorCode, errorMsg, url, serverIp, extra);
        }
    }
}
