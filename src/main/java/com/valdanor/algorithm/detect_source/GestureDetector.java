/*
 * Runs hand-gesture detection on a video frame through one of two paths and turns the result into
 * hand records for callers. The parameter-based detect copies the frame into a reused direct
 * buffer and passes it to the gesture manager. It then parses the returned float array into
 * HandAttribute objects, ORs their class flags into one trigger value, updates the on/off trigger
 * state, publishes to connected sinks and reports to the caller's callback. The engine-based
 * detect shares the same copy buffer but forwards the engine's output, adding only timing, size
 * and scene. mLastTriggerStatus persists across frames, so only transitions between no gesture and
 * some gesture are flagged.
 */
package com.valdanor.algorithm.detect_source;

import android.graphics.RectF;
import android.os.SystemClock;

import com.valdanor.algorithm.info.GestureDetectInfo;
import com.valdanor.algorithm.callback.DetectCallback;
import com.valdanor.algorithm.callback.GestureResultDispatcher;
import com.valdanor.algorithm.detect_param.DetectParam;
import com.valdanor.algorithm.detect_param.GestureDetectParam;
import com.valdanor.core.log.Logger;
import com.valdanor.effect.aipin_wrapper.core.EngineCallback;
import com.valdanor.effect.aipin_wrapper.core.EngineInput;
import com.valdanor.effect.aipin_wrapper.core.EngineManager;
import com.valdanor.effect.aipin_wrapper.core.EngineOutput;
import com.valdanor.effect.aipin_wrapper.gesture.GestureEngine;
import com.valdanor.effect.aipin_wrapper.gesture.GestureEngineInput;
import com.valdanor.effect.aipin_wrapper.gesture.GestureEngineOutput;
import com.valdanor.effect_core_api.GestureDetectorManager;
import com.valdanor.effect_core_api.IGestureDetector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 手势检测
 *
 */
public class GestureDetector extends IAlgoDetector<ArrayList<IGestureDetector.HandAttribute>> {
    private static final int HANDLOCATIONPOINTS = 4;
    public final static String TAG = "algorithm.GestureDetector";

    /**
     * Maps the per-hand type value read from the result to the classId stored on the hand. Every
     * value, and the 1024 used for unmapped types, is a distinct power of two, so OR-ing class ids
     * into trigger_type keeps one bit per type seen in the frame.
     */
    private static Map<Integer, Integer> mHandTriggerType = new HashMap<>();

    static {
        mHandTriggerType.put(1, 262144);
        mHandTriggerType.put(2, 2048);
        mHandTriggerType.put(3, 4096);
        mHandTriggerType.put(4, 16384);
        mHandTriggerType.put(5, 8192);
        mHandTriggerType.put(6, 32768);
        mHandTriggerType.put(7, 65536);
        mHandTriggerType.put(8, 131072);
        mHandTriggerType.put(9, 524288);
        mHandTriggerType.put(10, 1048576);
        mHandTriggerType.put(11, 2097152);

    }

    /**
     * Direct, native-ordered copy of the latest frame, reused across calls from both detect
     * overloads and replaced only when the incoming capacity changes.
     */
    private ByteBuffer mBuffer = null;
    private int mBufferSize;

    /**
     * Trigger value last recorded by triggerDetectResultChanged; it starts at 0, meaning no
     * gesture, and changes only when a frame crosses between zero and nonzero.
     */
    private int mLastTriggerStatus = 0;

    @Override
    public void detect(DetectParam detectParam, ByteBuffer data, DetectCallback callback) {
        GestureDetectParam gestureDetectParam = (GestureDetectParam) detectParam;
        // Reallocating on a capacity change keeps the put below from overflowing, since put copies
        // all of data's remaining bytes and throws BufferOverflowException if they exceed
        // mBuffer's space.
        if (mBuffer == null || mBuffer.capacity() != data.capacity()) {
            Logger.i(TAG, "reinitialize mBuffer");
            mBuffer = ByteBuffer.allocateDirect(data.capacity()).order(ByteOrder.nativeOrder());
            mBufferSize = data.capacity();
        }
        // Both positions are rewound so the full frame is copied from byte 0 each time, whatever
        // state the caller or the previous call left them in.
        mBuffer.position(0);
        data.position(0);
        mBuffer.put(data);
        // Taken before the request so detectCost covers the whole round trip until the callback
        // runs.
        final long startTime = SystemClock.elapsedRealtime();
        GestureDetectorManager.getInstance().detectGesture(new IGestureDetector.ByteArrayCallback() {
            @Override
            public void onDataReady(byte[] result) {
                long endTime = SystemClock.elapsedRealtime();

                ArrayList<IGestureDetector.HandAttribute> handAttributes;

                GestureResultDispatcher resultDispatcher = new GestureResultDispatcher();
                GestureDetectInfo gestureDetectInfo = new GestureDetectInfo();

                gestureDetectInfo.detectCost = (endTime - startTime);
                gestureDetectInfo.width = gestureDetectParam.mWidth;
                gestureDetectInfo.height = gestureDetectParam.mHeight;
                gestureDetectInfo.scene = gestureDetectParam.mScenarioID;

                // A result of four bytes or fewer holds at most the leading header float and no
                // hand. It is handled like a frame with no gesture: the trigger state drops to 0,
                // and sinks and the caller get a null result.
                if (result == null || result.length <= 4) {
                    Logger.i(TAG, "invalid detect Result: detect result is null");
                    triggerDetectResultChanged(gestureDetectInfo, 0);

                    publish(null, gestureDetectInfo);

                    resultDispatcher.result = null;
                    resultDispatcher.info = gestureDetectInfo;
                    callback.onResult(resultDispatcher);
                    return;
                }
                // The bytes are read as floats in the device's native byte order, the same order
                // used for the buffer sent in.
                FloatBuffer floatBuffer = ByteBuffer.wrap(result).order(ByteOrder.nativeOrder()).asFloatBuffer();
                handAttributes = new ArrayList<>();
                floatBuffer.get(); // 跳过头部的一个值
                // Accumulates the classId bits of every parsed hand in this frame.
                int trigger_type = 0;
                while (floatBuffer.hasRemaining()) {
                    // Each hand block begins with a length that counts itself, so subtracting 1
                    // leaves the float count of the record. A header of 51 gives 50 floats: 8
                    // fixed fields plus 21 points of 2 coordinates each.
                    int oneSize = (int) floatBuffer.get() - 1; // 每帧手势结果头部带一个长度信息，排除掉
                    // A length running past the end of the data stops parsing, keeping the hands
                    // already collected.
                    if (oneSize > floatBuffer.remaining()) {
                        Logger.w(TAG, "invalid oneSize:%d remainingSize:%d", oneSize, floatBuffer.remaining());
                        break;
                    }
                    int curOneHandBeginPos = floatBuffer.position();
                    IGestureDetector.HandAttribute handAttribute = new IGestureDetector.HandAttribute();
                    // Record layout: id, probability, rectangle as left, bottom, right, top, point
                    // count, point count times two coordinates, then the hand type.
                    while (floatBuffer.position() < curOneHandBeginPos + oneSize) {
                        handAttribute.handId = (int) floatBuffer.get(); //0
                        handAttribute.handProb = floatBuffer.get(); //1
                        RectF handLocation = new RectF(); //2, 3, 4, 5
                        handLocation.left = floatBuffer.get();
                        handLocation.bottom = floatBuffer.get();
                        handLocation.right = floatBuffer.get();
                        handLocation.top = floatBuffer.get();
                        handAttribute.handLocations = handLocation;
                        handAttribute.numPoints = (int) floatBuffer.get(); // 6
                        handAttribute.points = new float[handAttribute.numPoints * 2]; // 7...
                        for (int i = 0; i < handAttribute.numPoints * 2; i++) {
                            handAttribute.points[i] = floatBuffer.get();
                        }
                        // Types missing from mHandTriggerType fall back to class 1024.
                        int handType = (int) floatBuffer.get();
                        if (mHandTriggerType.containsKey(handType)) {
                            handAttribute.classId = mHandTriggerType.get(handType);
                        } else {
                            handAttribute.classId = 1024;
                        }

                        trigger_type |= handAttribute.classId;
                    }
                    if (floatBuffer.position() < curOneHandBeginPos + oneSize) {
                        Logger.i(TAG, "invalid gesture data");
                        continue;
                    }
                    handAttributes.add(handAttribute);
                    Logger.i(TAG, "add one hand: id: " + handAttribute.handId + ", prob: "
                            + handAttribute.handProb + ", class:"
                            + handAttribute.classId + ", rectF: "
                            + handAttribute.handLocations.toString());
                }

                // Hands are reported only when at least one record parsed; trigger_type then
                // carries the OR of their class flags.
                if (!handAttributes.isEmpty() && handAttributes.size() != 0) {
                    triggerDetectResultChanged(gestureDetectInfo, trigger_type);

                    publish(handAttributes, gestureDetectInfo);

                    resultDispatcher.result = handAttributes;
                    resultDispatcher.info = gestureDetectInfo;
                    callback.onResult(resultDispatcher);
                } else {
                    // No valid hand was parsed, so the outcome matches the invalid-result branch:
                    // trigger state reset to 0 and a null result.
                    triggerDetectResultChanged(gestureDetectInfo, 0);

                    publish(null, gestureDetectInfo);

                    resultDispatcher.result = null;
                    resultDispatcher.info = gestureDetectInfo;
                    callback.onResult(resultDispatcher);
                }
            }
        }, mBuffer, gestureDetectParam.mVideoFormat,
                gestureDetectParam.mWidth,
                gestureDetectParam.mHeight,
                gestureDetectParam.mRotation,
                gestureDetectParam.mRotation == 270,
                gestureDetectParam.mScenarioID,
                gestureDetectParam.mTriggerEnableStatus,
                gestureDetectParam.mEnableFrameJump);
    }

    @Override
    public void detect(EngineInput input, DetectCallback callback) {
        GestureEngineInput gestureInput = (GestureEngineInput) input;
        // Same buffer reuse rule as the other overload, applied to the frame's own buffer; both
        // overloads write into the same mBuffer.
        if (mBuffer == null || mBuffer.capacity() != input.getFrame().buffer.capacity()) {
            Logger.i(TAG, "reinitialize mBuffer");
            mBuffer = ByteBuffer.allocateDirect(input.getFrame().buffer.capacity()).order(ByteOrder.nativeOrder());
            mBufferSize = input.getFrame().buffer.capacity();
        }
        mBuffer.position(0);
        input.getFrame().buffer.position(0);
        mBuffer.put(input.getFrame().buffer);
        final long startTime = SystemClock.elapsedRealtime();
        // The engine is looked up on every call; when none is returned, the callback still runs
        // once, with null.
        GestureEngine engine = (GestureEngine) EngineManager.getInstance().getEngine(3);

        if (engine != null) {
            engine.detect(new EngineCallback() {
                @Override
                public void onOutput(EngineOutput output) {
                    long endTime = SystemClock.elapsedRealtime();
                    // Timing, frame size and scene are stamped onto the output only when the
                    // engine returned one; a null output reaches the callback as null.
                    if (output != null) {
                        output.detectCost = (endTime - startTime);
                        output.height = gestureInput.getFrame().height;
                        output.width = gestureInput.getFrame().width;
                        output.scene = gestureInput.scene;
                    }

                    callback.onResult((GestureEngineOutput) output);
                }
            }, gestureInput);
        }
        else {

            callback.onResult((GestureEngineOutput) null);
        }
    }

    /**
     * Flags only transitions between zero and nonzero. Going from 0 to 2048 sets resultChanged and
     * triggerOn and stores 2048. Going from nonzero back to 0 sets resultChanged with triggerOn
     * false. A frame of 2048 followed by 4096 leaves the info flags and mLastTriggerStatus
     * untouched.
     */
    private void triggerDetectResultChanged(GestureDetectInfo info, int current) {
        // 如果|mLastTriggerStatus|从 无手势变为有手势
        if (mLastTriggerStatus == 0 && current > 0) {
            mLastTriggerStatus = current;
            info.resultChanged = true;
            info.triggerOn = true;
        } else if (mLastTriggerStatus > 0 && current == 0) { // 如果|mLastTriggerStatus|从 有手势变为无手势
            mLastTriggerStatus = current;
            info.resultChanged = true;
            info.triggerOn = false;
        }
    }
}
