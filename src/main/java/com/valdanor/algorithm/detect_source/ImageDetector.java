/*
 * Runs image segmentation on a video frame by either a parameter path or an engine path, both
 * first copying the frame into a shared, reused direct buffer. The parameter path sends the copy
 * to the segmenter manager and reads back a mask as width, height and width-times-height alpha
 * floats. It then publishes the mask to sinks with timing and size info and reports it through the
 * callback. The engine path forwards the engine output stamped with timing, frame size and scene,
 * or null when no engine is found.
 */
package com.valdanor.algorithm.detect_source;

import android.os.SystemClock;

import com.valdanor.algorithm.info.ImageDetectInfo;
import com.valdanor.algorithm.callback.DetectCallback;
import com.valdanor.algorithm.callback.ImageDispatcher;
import com.valdanor.algorithm.detect_param.DetectParam;
import com.valdanor.algorithm.detect_param.ImageDetectParam;
import com.valdanor.effect.aipin_wrapper.core.EngineCallback;
import com.valdanor.effect.aipin_wrapper.core.EngineInput;
import com.valdanor.effect.aipin_wrapper.core.EngineManager;
import com.valdanor.effect.aipin_wrapper.core.EngineOutput;
import com.valdanor.effect.aipin_wrapper.segment.SegmentEngine;
import com.valdanor.effect.aipin_wrapper.segment.SegmentEngineInput;
import com.valdanor.effect.aipin_wrapper.segment.SegmentEngineOutput;
import com.valdanor.effect_core_api.IImageSegmenter;
import com.valdanor.effect_core_api.ImageSegmenterManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 图像分割
 *
 */
public class ImageDetector extends IAlgoDetector<IImageSegmenter.ImageSegmentAttribute> {
    private static final String TAG = "algorithm.ImageDetector";

    /**
     * Frame copy reused across both detect overloads; mBufferSize holds its capacity and is the
     * value compared against incoming frames.
     */
    private ByteBuffer mBuffer = null;
    private int mBufferSize;

    @Override
    public void detect(DetectParam detectParam, ByteBuffer data, DetectCallback callback) {
        ImageDetectParam imageDetectParam = (ImageDetectParam) detectParam;
        // A new buffer is made only when the size changes, which also keeps put from overflowing;
        // rewinding both positions then copies the full frame from byte 0.
        if (mBuffer == null || mBufferSize != data.capacity()) {
            mBuffer = ByteBuffer.allocateDirect(data.capacity());
            mBuffer.order(ByteOrder.nativeOrder());
            mBufferSize = data.capacity();
        }
        mBuffer.position(0);
        data.position(0);
        mBuffer.put(data);

        // Start time is taken before the request so detectCost spans until the result callback
        // runs.
        final long startTime = SystemClock.elapsedRealtime();
        ImageSegmenterManager.getInstance().segment(mBuffer, imageDetectParam.mVideoFormat,
                imageDetectParam.mWidth, imageDetectParam.mHeight, imageDetectParam.mRotation,
                imageDetectParam.mRotation == 270, imageDetectParam.mScenarioID, new IImageSegmenter.ByteArrayCallback() {
            @Override
            public void onDataReady(byte[] result) {
                long endTime = SystemClock.elapsedRealtime();
                IImageSegmenter.ImageSegmentAttribute imageSegmentAttribute;
                ImageDispatcher imageDispatcher = new ImageDispatcher();
                ImageDetectInfo imageDetectInfo = new ImageDetectInfo();
                imageDetectInfo.detectCost = (endTime - startTime);
                imageDetectInfo.width = imageDetectParam.mWidth;
                imageDetectInfo.height = imageDetectParam.mHeight;
                imageDetectInfo.scene = imageDetectParam.mScenarioID;

                // With no result, the info still carries a 144 by 256 mask size while sinks and
                // the caller receive a null mask.
                if (result == null || result.length == 0) {
                    // 检测结果有问题，直接返回
                    // publish
                    imageDetectInfo.maskWidth = 144;
                    imageDetectInfo.maskHeight = 256;
                    publish(null, imageDetectInfo);
                    imageDispatcher.result = null;
                    imageDispatcher.info = imageDetectInfo;
                    callback.onResult(imageDispatcher);
                    return;
                }

                FloatBuffer floatBuffer = ByteBuffer.wrap(result).order(ByteOrder.nativeOrder()).asFloatBuffer();
                imageSegmentAttribute = new IImageSegmenter.ImageSegmentAttribute();
                // The first two floats give the mask size. A 144 by 256 mask needs 36864 more
                // floats, and fewer than width times height would make get throw
                // BufferUnderflowException.
                int imageSegmentWidth = (int) floatBuffer.get();
                int imageSegmentHeight = (int) floatBuffer.get();
                int imageSegmentSize = imageSegmentWidth * imageSegmentHeight;
                int remainingSize =  floatBuffer.remaining();
                imageSegmentAttribute.imageAlphaChannelList = new float[imageSegmentSize];
                for ( int i = 0; i < imageSegmentSize; i++) {
                    imageSegmentAttribute.imageAlphaChannelList[i] = floatBuffer.get();
                }

                // The mask size reported in info comes from the result, not from the frame's width
                // and height.
                imageDetectInfo.maskWidth = imageSegmentWidth;
                imageDetectInfo.maskHeight = imageSegmentHeight;
                publish(imageSegmentAttribute, imageDetectInfo);
                imageDispatcher.result = imageSegmentAttribute;
                imageDispatcher.info = imageDetectInfo;
                callback.onResult(imageDispatcher);
            }
        });
    }

    @Override
    public void detect(EngineInput input, DetectCallback callback) {
        SegmentEngineInput segmentInput = (SegmentEngineInput) input;
        if (mBuffer == null || mBufferSize != segmentInput.getFrame().buffer.capacity()) {
            mBuffer = ByteBuffer.allocateDirect(segmentInput.getFrame().buffer.capacity());
            mBuffer.order(ByteOrder.nativeOrder());
            mBufferSize = segmentInput.getFrame().buffer.capacity();
        }
        mBuffer.position(0);
        segmentInput.getFrame().buffer.position(0);
        mBuffer.put(segmentInput.getFrame().buffer);

        final long startTime = SystemClock.elapsedRealtime();
        // When no segment engine is returned, the callback still runs once, with null.
        SegmentEngine engine = (SegmentEngine) EngineManager.getInstance().getEngine(2);

        if (engine != null) {
            engine.detect(new EngineCallback() {
                @Override
                public void onOutput(EngineOutput output) {
                    long endTime = SystemClock.elapsedRealtime();

                    // Only a non-null output gets timing, frame size and scene filled in; null is
                    // passed on unchanged.
                    if (output != null) {
                        output.detectCost = endTime - startTime;
                        output.height = segmentInput.getFrame().height;
                        output.width = segmentInput.getFrame().width;
                        output.scene = segmentInput.scene;
                    }

                    callback.onResult((SegmentEngineOutput) output);
                }
            }, segmentInput);
        }
        else {

            callback.onResult((SegmentEngineOutput) null);
        }
    }
}
