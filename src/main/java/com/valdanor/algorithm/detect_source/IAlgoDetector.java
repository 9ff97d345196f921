/*
 * Base detector that keeps a lock-guarded list of sinks and fans each published result out to
 * them; subclasses override the two detect overloads, which do nothing here.
 */
package com.valdanor.algorithm.detect_source;

import com.valdanor.algorithm.info.DetectInfo;
import com.valdanor.algorithm.callback.DetectCallback;
import com.valdanor.algorithm.sink.AlgoSink;
import com.valdanor.algorithm.detect_param.DetectParam;
import com.valdanor.effect.aipin_wrapper.core.EngineInput;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class IAlgoDetector<T> {
    protected ArrayList<AlgoSink<T>> mSinks = new ArrayList<>();
    protected Object mLock = new Object();

    /**
     * Adding a sink already present by equals is a no-op; the sink passed in is returned either
     * way.
     */
    public AlgoSink<T> connectTo(AlgoSink<T> algoSink) {
        synchronized (mLock) {
            if(!mSinks.contains(algoSink)) {
                this.mSinks.add(algoSink);
            }
        }
        return algoSink;
    }

    public void disConnect(AlgoSink<T> algoSink) {
        synchronized (mLock) {
            mSinks.remove(algoSink);
        }
    }

    public void publish(T result, DetectInfo detectInfo) {
        synchronized (mLock) {
            // Sinks run while mLock is held, so a sink must not connect or disconnect from inside
            // onResult, and connect or disconnect calls from other threads wait until publishing
            // ends.
            for (AlgoSink<T> algoSink : mSinks) {
                algoSink.onResult(result, detectInfo);
            }
        }
    }

    public void detect(DetectParam detectParam, ByteBuffer buffer, DetectCallback detectCallback) {
    }

    public void detect(EngineInput input, DetectCallback callback) {}
}
