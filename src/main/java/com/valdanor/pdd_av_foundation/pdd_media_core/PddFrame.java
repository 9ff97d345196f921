package com.valdanor.pdd_av_foundation.pdd_media_core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Camera frames and the pool of direct buffers they are captured into.
 */
public class PddFrame {

    /**
     * Any frame: its data type, size, rotation in degrees and timestamp in nanoseconds.
     */
    public abstract static class FrameBuffer {
        protected final int type;
        protected final int width;
        protected final int height;
        protected final int rotation;
        protected final long timestamp;

        protected FrameBuffer(int type, int width, int height, int rotation, long timestampNs) {
            this.type = type;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.timestamp = timestampNs;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getRotation() {
            return rotation;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * A captured camera frame, with what the capture path attaches to it.
     */
    public abstract static class FrameBuffer2 extends FrameBuffer {
        protected float lightValue;
        protected int frameSource;
        protected final Map<String, Object> extras = new HashMap<>();

        protected FrameBuffer2(int type, int width, int height, int rotation, long timestampNs) {
            super(type, width, height, rotation, timestampNs);
        }

        public void setLightValue(float lightValue) {
            this.lightValue = lightValue;
        }

        public void setFrameSource(int frameSource) {
            this.frameSource = frameSource;
        }

        public void putExtra(String key, Object value) {
            extras.put(key, value);
        }
    }

    /**
     * A frame held in a ByteBuffer (type 1 = NV21, 4 = JPEG). getByteBuffer gives the buffer as
     * captured (often direct, as native code wants it); getBuffer gives one backed by an array, so
     * that callers can call array() on it: a direct buffer is copied to the heap once.
     */
    public static class ByteBufferFrame extends FrameBuffer2 {
        private final ByteBuffer byteBuffer;
        private ByteBuffer heapBuffer;
        private Integer bufferToken;

        public ByteBufferFrame(int type, ByteBuffer buffer, int width, int height, int rotation, long timestampNs) {
            super(type, width, height, rotation, timestampNs);
            this.byteBuffer = buffer;
        }

        public ByteBufferFrame(int type, byte[] data, int width, int height, int rotation, long timestampNs) {
            this(type, ByteBuffer.wrap(data), width, height, rotation, timestampNs);
        }

        public ByteBufferFrame(int type, PddFrameManager.FrameBuffer buffer, int width, int height, int rotation, long timestampNs) {
            this(type, buffer.byteBuffer, width, height, rotation, timestampNs);
            this.bufferToken = buffer.token;
        }

        public ByteBuffer getByteBuffer() {
            return byteBuffer;
        }

        public synchronized ByteBuffer getBuffer() {
            if (byteBuffer == null || byteBuffer.hasArray()) {
                return byteBuffer;
            }
            if (heapBuffer == null) {
                ByteBuffer src = byteBuffer.duplicate();
                ((Buffer) src).rewind();
                heapBuffer = ByteBuffer.allocate(src.remaining());
                heapBuffer.put(src);
                ((Buffer) heapBuffer).rewind();
            }
            return heapBuffer;
        }

        public void setBufferToken(Integer bufferToken) {
            this.bufferToken = bufferToken;
        }

        public Integer getBufferToken() {
            return bufferToken;
        }
    }

    /**
     * Keeps up to maxPoolSize free direct buffers for reuse by the capture paths. When the pool is
     * full, a recycled buffer either replaces the oldest free one (dropOldest) or is let go.
     */
    public static class PddFrameManager {
        private static final PddFrameManager INSTANCE = new PddFrameManager();

        private final ArrayDeque<ByteBuffer> freeBuffers = new ArrayDeque<>();
        private int maxPoolSize = 0;
        private boolean dropOldest = false;
        private int nextToken = 0;

        public static PddFrameManager getInstance() {
            return INSTANCE;
        }

        /** A pooled buffer and the token that names it. */
        public static class FrameBuffer {
            public final ByteBuffer byteBuffer;
            public final int token;

            FrameBuffer(ByteBuffer byteBuffer, int token) {
                this.byteBuffer = byteBuffer;
                this.token = token;
            }
        }

        /** The same pair under the name the image readers use. */
        public static class BufferItem {
            public final ByteBuffer buffer;
            public final int token;

            BufferItem(ByteBuffer buffer, int token) {
                this.buffer = buffer;
                this.token = token;
            }
        }

        public synchronized void setMaxPoolSize(int maxPoolSize) {
            this.maxPoolSize = Math.max(0, maxPoolSize);
            while (freeBuffers.size() > this.maxPoolSize) {
                freeBuffers.pollFirst();
            }
        }

        public synchronized void setDropOldest(boolean dropOldest) {
            this.dropOldest = dropOldest;
        }

        /** A cleared direct buffer of exactly size bytes of content, reused from the pool when one is big enough. */
        private synchronized ByteBuffer take(int size) {
            ByteBuffer found = null;
            for (Iterator<ByteBuffer> it = freeBuffers.iterator(); it.hasNext(); ) {
                ByteBuffer buffer = it.next();
                if (buffer.capacity() >= size) {
                    found = buffer;
                    it.remove();
                    break;
                }
            }
            if (found == null) {
                found = ByteBuffer.allocateDirect(size);
            }
            ((Buffer) found).clear();
            ((Buffer) found).limit(size);
            return found;
        }

        public FrameBuffer allocateBuffer(int size) {
            ByteBuffer buffer = take(size);
            synchronized (this) {
                return new FrameBuffer(buffer, ++nextToken);
            }
        }

        public BufferItem obtainBuffer(int size) {
            ByteBuffer buffer = take(size);
            synchronized (this) {
                return new BufferItem(buffer, ++nextToken);
            }
        }

        public synchronized void recycle(ByteBuffer buffer) {
            if (buffer == null || !buffer.isDirect() || maxPoolSize <= 0) {
                return;
            }
            // Compared by identity: ByteBuffer.equals compares contents, so another buffer with
            // the same remaining bytes must not count as this one.
            for (ByteBuffer pooled : freeBuffers) {
                if (pooled == buffer) {
                    return;
                }
            }
            if (freeBuffers.size() >= maxPoolSize) {
                if (!dropOldest) {
                    return;
                }
                freeBuffers.pollFirst();
            }
            freeBuffers.addLast(buffer);
        }

        public synchronized void clear() {
            freeBuffers.clear();
        }

        public void clearFrames() {
            clear();
        }

        public synchronized void release() {
            freeBuffers.clear();
            maxPoolSize = 0;
            dropOldest = false;
        }
    }
}
