/*
 * Forwards Write calls to an ILogger delegate, swallows any Throwable it throws and reports it
 * through android.util.Log; the no-arg constructor keeps a delegate that discards every message.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class Logger implements ILogger {

    private final static String TAG = "Logger";
    private ILogger delegate = new ILogger() {
        @Override
        public void Write(int level, String tag, String msg) {

        }
    };

    public Logger() {
    }

    public Logger(ILogger delegate) {
        this.delegate = delegate;
    }

    @Override
    public void Write(int level, String tag, String msg) {
        try {
            delegate.Write(level, tag, msg);
        } catch (Throwable t) {
            Log.e(TAG, "msg:%s" + SafeCollections.getMessage(t));
        }
    }
}
