/*
 * Wraps an Android MediaCodec as an AAC-LC encoder. initEncode configures and starts the codec and
 * hands a drain loop to the thread pool. encode pushes raw frames into codec input buffers on the
 * caller's thread. The drain loop pulls encoded output and forwards heap copies to the registered
 * EncodedAudioCallback. The volatile running flag and mediaCodec field are shared between the
 * caller's thread and the drain thread, and the loop ends when running turns false, either from
 * release or from an end-of-stream output buffer. The callback should be registered before
 * initEncode, because drainEncoder may call it as soon as the codec emits its format.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.base.ThreadUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeAudioMediaCodecEncoder implements IAEAudioEncoder {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final String TAG = "audio_engine_NativeEncoder";
    /**
     * 100,000 µs is 100 ms. Both input and output dequeues use this bound, so each drain iteration
     * returns within about 100 ms and then rechecks running.
     */
    private static final int TIMEOUT_USEC = 100000;
    /**
     * Upper bound, in milliseconds, on how long release waits for the drain thread before stopping
     * the codec anyway.
     */
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;
    /**
     * 5,000,000 µs is 5 s. This is how long signalEndOfStream waits for a free input slot to carry
     * the end-of-stream flag.
     */
    private static final int SIGNAL_IN_BUFFER_TIMEOUT_USEC = 5000000;
    /**
     * Volatile because the drain thread reads it while releaseMediaCodec, on the releasing thread,
     * nulls it.
     */
    private volatile MediaCodec mediaCodec;
    private volatile boolean running = false;
    private Thread innerThread = null;
    private EncodedAudioCallback encodedAudioCallback;
    private ByteBuffer[] inputBuffers;
    /**
     * Fetched once when the drain loop starts and replaced on INFO_OUTPUT_BUFFERS_CHANGED.
     * drainEncoder indexes into it with the dequeued output index.
     */
    private ByteBuffer[] outputBuffers;

    private Runnable threadRunnable = new Runnable() {
        @Override
        public void run() {
            // Output buffers must be cached before the first dequeue, since a valid index is
            // looked up in this array.
            if (mediaCodec != null) {
                outputBuffers = mediaCodec.getOutputBuffers();
            }
            Logger2.info(TAG, "drain begin");

            // Spins on drainEncoder, which blocks for at most TIMEOUT_USEC per call, so clearing
            // running stops the loop within about one timeout.
            while (running) {
                drainEncoder();
            }
        }
    };

    @Override
    public void registerEncodedAudioFrameCallback(EncodedAudioCallback encodeCallback) {
        Logger2.info(TAG, "registerEncodedAudioFrameCallback :" + encodeCallback);
        this.encodedAudioCallback = encodeCallback;
        Logger2.info(TAG, "registerEncodedAudioFrameCallback  this:" + this.encodedAudioCallback);
    }

    @Override
    public int initEncode(AudioEncodeConfig audioEncodeConfig) {
        Logger2.info(TAG, "init encoder");

        MediaFormat audioFormat = MediaFormat
            .createAudioFormat(MIME_TYPE, audioEncodeConfig.getAudioSampleRate(), audioEncodeConfig.getChannelCount());
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // The channel mask comes from getAudioChannel, separately from the channel count passed to
        // createAudioFormat.
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, audioEncodeConfig.getAudioChannel());
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioEncodeConfig.getAudioBitRate());
        // Caps each input buffer at 65,536 bytes, so a frame handed to encode must fit in that
        // many bytes.
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);

        try {
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            // Set before the loop is handed to the thread pool so the while condition is already
            // true when the runnable runs.
            running = true;
            innerThread = ThreadPool.getInstance().createSubBizThread(SubThreadBiz.AudioEngine, threadRunnable);
            Logger2.info(TAG, "thread pool");
        } catch (IOException e) {
            e.printStackTrace();
            Logger2.info(TAG, "initEncode error = " + e);
            return -1;
        }

        return 0;
    }

    /**
     * Returns 0 when the frame was queued. Returns -1 when no input slot freed within 100 ms or
     * the codec threw IllegalStateException; in that case the frame is dropped and the caller
     * chooses whether to retry.
     */
    @Override
    public int encode(AudioFrame audioFrame) {
        int inputBufferIndex = 0;
        try {
            inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufferIndex >= 0) {
                // The input buffer array is fetched again on every call instead of being cached
                // like the output array.
                inputBuffers = mediaCodec.getInputBuffers();
                final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

                // Rewinding sets the write position to 0, so put copies the frame data from the
                // start of the slot.
                inputBuffer.rewind();
                inputBuffer.put(audioFrame.getData());

                // The frame timestamp becomes the codec presentation time, which MediaCodec treats
                // as microseconds, and the queued size is the data buffer's capacity.
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, audioFrame.getData().capacity(), audioFrame.getTimeStamp(), 0);
            } else {
                return -1;
            }
        } catch (IllegalStateException e) {
            Logger2.info(TAG, "encode frame error:" + e + ", message:" + e.getMessage());
            return -1;
        }

        return 0;
    }

    /**
     * With endSignal true, an end-of-stream input lets the codec flush pending frames, and the
     * loop exits once that flag comes out. With false, the loop stops after its current iteration.
     * Either way the join is bounded to 5 s before the codec is stopped and released.
     */
    @Override
    public void release(boolean endSignal) {
        Logger2.info(TAG, "release wait:" + endSignal);
        if (endSignal) {
            signalEndOfStream();
        } else {
            running = false;
        }

        // innerThread is set only by a successful initEncode, so the codec is torn down only in
        // that case.
        if (innerThread != null) {
            ThreadUtils.joinUninterruptibly(innerThread, MEDIA_CODEC_RELEASE_TIMEOUT_MS);
            releaseMediaCodec();
            innerThread = null;
        }
        Logger2.info(TAG, "release end wait:" + endSignal);
    }

    private void signalEndOfStream() {
        try {
            int inBufferIndex = mediaCodec.dequeueInputBuffer(SIGNAL_IN_BUFFER_TIMEOUT_USEC);
            // If no slot frees in 5 s, clearing running lets the drain loop end without waiting
            // for an end-of-stream buffer that may never come.
            if (inBufferIndex < 0) {
                Logger2.info(TAG, "can not get in put buffer dequeueInputBuffer = " + inBufferIndex);
                running = false;
            }
            mediaCodec.queueInputBuffer(inBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } catch (IllegalStateException e) {
            Logger2.info(TAG, "signalEndOfStream:" + e);
            running = false;
        }
    }


    /**
     * Copies the codec-owned data into a new heap buffer so the frame stays valid after
     * drainEncoder returns the slot with releaseOutputBuffer. The copy keeps the same offsets: for
     * offset 0 and size 371 in a 4096-byte slot, the copy has capacity 4096 with position 0 and
     * limit 371.
     */
    private void onAudioFrameEncoded(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        // After rewind, put copies from index 0 up to the source's current limit.
        encodedData.rewind();
        ByteBuffer newEncodedData = ByteBuffer.allocate(encodedData.capacity());
        newEncodedData.put(encodedData);
        // Restores the codec's offset to offset+size window on the source buffer after the copy
        // moved its position.
        encodedData.position(bufferInfo.offset);
        encodedData.limit(bufferInfo.offset + bufferInfo.size);
        newEncodedData.position(bufferInfo.offset);
        newEncodedData.limit(bufferInfo.offset + bufferInfo.size);
        // The callback gets its own BufferInfo so the frame carries metadata independent of the
        // dequeue call's struct.
        MediaCodec.BufferInfo newBufferInfo = new MediaCodec.BufferInfo();
        newBufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        // The size argument is the copy's full capacity, not bufferInfo.size, and
        // presentationTimeUs is passed for both time arguments.
        EncodedAudioFrame audioFrame =
            new EncodedAudioFrame(newEncodedData, newEncodedData.capacity(),
                bufferInfo.presentationTimeUs, bufferInfo.presentationTimeUs,
                TronAudioCodec.AudioCodecType.MEDIA_CODEC_AAC, newBufferInfo);
        encodedAudioCallback.onEncodedAudioFrame(audioFrame);
    }

    /**
     * Monotonic time since boot in microseconds; for example, 12,345,678,000 ns becomes 12,345,678
     * µs.
     */
    protected long getPTSUs() {
        return SystemClock.elapsedRealtimeNanos() / 1000L;
    }

    private void releaseMediaCodec() {
        if (mediaCodec != null) {
            // stop must precede release. Nulling the field afterwards makes a second call a no-op.
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    /**
     * Handles one dequeue result per call. "Try again" returns at once, a buffer-set change
     * refreshes the cache, a format change reaches onEncodedReady, and a real index delivers data.
     */
    private void drainEncoder() {
        try {
            final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mediaCodec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Logger2.info(TAG, "this callback:" + encodedAudioCallback + ",codec:" + mediaCodec);
                encodedAudioCallback.onEncodedReady(mediaCodec.getOutputFormat());
            } else if (outputBufferIndex >= 0) {
                final ByteBuffer encodedData = outputBuffers[outputBufferIndex];
                // An end-of-stream buffer is still forwarded to the callback before the loop stops
                // on its next check.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    running = false;
                }
                onAudioFrameEncoded(encodedData, mBufferInfo);
                // Returning the slot only after the callback is possible because the callback
                // already received a copy.
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
        } catch (Exception e) {
            Logger2.info(TAG, "drainEncoder failed: " + e + ",message:" + e.getMessage());
        }
    }
}
