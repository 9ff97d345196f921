package com.valdanor.pinduoduo.uploader.call.model.range;

/**
 * A part of a file, read from disk at an offset when it is sent.
 */
public class FileRange {
    private String filePath;
    private int partIndex;
    private int length;
    private int bufferSize = 8192;
    private long offset;

    public String getFilePath() {
        return filePath;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public int getLength() {
        return length;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public long getOffset() {
        return offset;
    }

    public static class Builder {
        private final FileRange range = new FileRange();

        public Builder filePath(String filePath) {
            range.filePath = filePath;
            return this;
        }

        public Builder partIndex(int partIndex) {
            range.partIndex = partIndex;
            return this;
        }

        public Builder length(int length) {
            range.length = length;
            return this;
        }

        public Builder bufferSize(int bufferSize) {
            if (bufferSize > 0) {
                range.bufferSize = bufferSize;
            }
            return this;
        }

        public Builder offset(long offset) {
            range.offset = offset;
            return this;
        }

        public FileRange build() {
            return range;
        }
    }
}
