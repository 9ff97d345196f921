/*
 * Terminal interceptor that asks a CallFactory for a real Call from the chain's request and
 * executes it synchronously. An AtomicReference holds idle, the in-flight Call, or this as a
 * permanent canceled marker, so cancel and intercept can race across threads.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal.interceptor;

import com.valdanor.pinduoduo.arch.http.api.CallFactory;
import com.valdanor.pinduoduo.arch.http.api.Options;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 使用 CallFactory 生成对应的call 并进行请求
 *
 */
public class CallFactoryInterceptor implements Interceptor {

    private final CallFactory callFactory;
    private final Options options;
    // null: idle, a Call: in flight, this: canceled
    private final AtomicReference<Object> ref = new AtomicReference<>(null);

    public CallFactoryInterceptor(CallFactory callFactory, Options options) {
        this.callFactory = callFactory;
        this.options = options;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (ref.get() == null) {
            Call call = callFactory.newCall(chain.request(), options);
            // If cancel ran after the check above, this CAS fails, the new Call is never executed
            // and Canceled is thrown.
            if (ref.compareAndSet(null, call)) {
                try {
                    return call.execute();
                }
                finally {
                    // Returns to idle only if no cancel replaced the Call, so the canceled marker
                    // stays in place.
                    ref.compareAndSet(call, null);
                }
            }
        }

        throw new IOException("Canceled");
    }

    public void cancel() {
        Object curr = ref.getAndSet(this);
        if (curr instanceof Call) {
            ((Call) curr).cancel();
        }
    }

    public boolean isCanceled() {
        return ref.get() == this;
    }
}
