/*
 * Drives the FdkAAC native encoder through JNI. isReady() lazily obtains a struct handle, create()
 * builds an encoder handle from it and the audio parameters, encode() passes PCM to native code,
 * and releaseEncoder() frees the encoder handle. Encoded bytes come back through encodedData(),
 * which copies them into one reused FrameBuffer and passes it to the listener given in create().
 */
package com.dratalix.audio.audioenginesdk.codec;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;
import com.valdanor.core.log.Logger2;
import com.valdanor.fdkaac.FdkAAC;

import java.nio.ByteBuffer;

public class AudioFdkAACEncoder extends AEAudioEncoder {
    private static final String TAG = "audio_engine_fdkaac";

    /**
     * Obtained in isReady() and kept for the object's lifetime; releaseEncoder() does not clear
     * it.
     */
    private long encoderStructHandler;

    private long encoderHandler;
    private AVEncodedFrameListener frameListener = null;

    private FrameBuffer callbackBuffer = null;
    /**
     * Grows to the largest frame length seen and never shrinks.
     */
    private int callbackBufferSize = 2048;

    @Override
    public boolean isReady() {
        if (encoderStructHandler != 0) {
            return true;
        }
        // Looked up only while the handle is still 0, so a failed lookup is retried on the next
        // call and a success is cached.
        encoderStructHandler = FdkAAC.getEncoderHandle(1);
        Logger2.info(TAG, "encoderStructHandler:" + encoderStructHandler);
        if (encoderStructHandler == 0) {
            return false;
        }
        return true;
    }

    public void encodedData(byte[] buf, int len, boolean isConfigFrame, long pts) {
        if (frameListener != null) {
            if (callbackBuffer == null) {
                callbackBuffer = new FrameBuffer();
                callbackBuffer.type = 3;
                callbackBuffer.data = ByteBuffer.allocateDirect(callbackBufferSize);
            }
            // A larger frame replaces the buffer with one of exactly len bytes, e.g. len 3000
            // against 2048 sets both the tracked size and the capacity to 3000.
            if (len > callbackBufferSize) {
                callbackBufferSize = len;
                callbackBuffer.data = ByteBuffer.allocateDirect(len);
                Logger2.info(TAG, "length > callbackBufferSize:" + len);
            }
            // The same buffer object is refilled on every call, so its contents are overwritten by
            // the next frame; metainfo is never set here.
            callbackBuffer.data.clear();
            callbackBuffer.data.put(buf, 0, len);
            callbackBuffer.data_size = len;
            callbackBuffer.pts = pts;

            frameListener.onData(callbackBuffer, isConfigFrame);
        }
    }

    @Override
    public int releaseEncoder() {
        JNIReleaseEncoder(encoderHandler);
        encoderHandler = 0;
        Logger2.info(TAG, "release");
        return 0;
    }

    @Override
    public int create(int sampleRate, int channel, int bitRate, AVEncodedFrameListener frameListener) {
        Logger2.info(TAG, "this:" + this);
        if (!isReady()) {
            return -1;
        }
        // Calling create() again frees the previous encoder handle before making a new one.
        if (encoderHandler != 0) {
            JNIReleaseEncoder(encoderHandler);
        }
        encoderHandler = JNICreate(sampleRate, channel, bitRate, encoderStructHandler);
        this.frameListener = frameListener;
        Logger2.info(TAG, "sm:" + sampleRate + ",ch:" + channel + ",bt:" + bitRate + ",handler:" + encoderHandler + ",listener:" + frameListener);
        // frameListener is stored even when creation fails.
        if (encoderHandler == 0) {
            return -1;
        }
        return 0;
    }

    @Override
    public int encode(FrameBuffer frameBuffer) {
        // Uses frameBuffer.pts rather than metainfo.pts and passes the handle unchecked, including
        // 0 before create() or after release.
        return JNIEncoderData(encoderHandler, frameBuffer.data, frameBuffer.data_size, frameBuffer.pts);
    }

    private native long JNICreate(int sampleRate, int channel, int bitRate, long encoderStruct);

    private native int JNIEncoderData(long handler, ByteBuffer data, int length, long pts);

    private native int JNIReleaseEncoder(long handler);
}
