/*
 * When the d() check on an ai passes, its aj body is wrapped in UngzipBody and the ai is rebuilt
 * through i()...a(). Otherwise the ai is returned unchanged. As an interceptor, it calls chain.a
 * with chain.a() and passes the result to apply. UngzipBody keeps the delegate's contentType and
 * builds its source once from the delegate source through l and n.a.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import b.e;
import b.l;
import b.n;

import com.valdanor.pinduoduo.arch.foundation.function.Function;

import okhttp3.aa;
import okhttp3.ai;
import okhttp3.aj;
import okhttp3.z;

public class UngzipFunction implements Function<ai, ai>, z {
    @Override
    public ai apply(ai response) {
        if (response.d()) {
            aj body = response.h();
            response = response.i().a(new UngzipBody(body)).a();
        }

        return response;
    }

    @Override
    public ai intercept(z.a_2 chain) {
        return apply(chain.a(chain.a()));
    }

    static class UngzipBody extends aj {
        private final aj delegate;
        private e source;

        public UngzipBody(aj delegate) {
            this.delegate = delegate;
        }

        @Override
        public aa contentType() {
            return delegate.contentType();
        }

        /**
         * The method is synchronized, so only one wrapped source is created and every caller
         * shares that same source.
         */
        @Override
        public synchronized e source() {
            if (source == null) {
                source = n.a(new l(delegate.source()));
            }

            return source;
        }

        @Override
        public long contentLength() {
            // Always -1, whatever length the delegate reports.
            return -1;
        }
    }
}
