/*
 * Reports which Instrumentation the current activity thread uses, as a class-name string,
 * unwrapping one level when the instance exposes a delegate through the nested Wrapper interface.
 */
package com.valdanor.pinduoduo.util;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;

public class InstrumentationUtils {
    public static String getInstrumentationChain() {
        try {
            ActivityThread activityThread = PddActivityThread.currentActivityThread();
            if (activityThread != null) {
                Instrumentation instrumentation = activityThread.getInstrumentation();
                String chain = instrumentation.getClass().getName();
                if (instrumentation instanceof Wrapper) {
                    Wrapper wrapper = (Wrapper) instrumentation;
                    Instrumentation delegate = wrapper.getDelegate();
                    // With a delegate, the result is the two class names joined by a semicolon, in
                    // the form "outer;inner"; only one wrapping level is read.
                    return delegate != null ? chain + ";" + delegate.getClass().getName() : chain;
                }
                return chain;
            }
            Logger.e("InstrumentationUtils", "activityThread is null");
            // A null result covers both a missing activity thread and any Throwable, so callers
            // cannot tell the two apart.
            return null;
        } catch (Throwable throwable) {
            Logger.e("InstrumentationUtils", "getInstrumentationChain %s", throwable);
            return null;
        }
    }

    public interface Wrapper {
        Instrumentation getDelegate();
    }
}
