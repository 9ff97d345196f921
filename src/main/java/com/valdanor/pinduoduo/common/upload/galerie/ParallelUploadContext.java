package com.valdanor.pinduoduo.common.upload.galerie;

import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadError;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * What the part workers of one parallel split upload share: the file stream they take parts
 * from in turn, and the outcome. The request's latch opens when every part is sent or one fails.
 */
public class ParallelUploadContext {
    /**
     * One part read from the file: its 1-based index and bytes.
     */
    public static final class Part {
        public final int index;
        public final byte[] bytes;

        Part(int index, byte[] bytes) {
            this.index = index;
            this.bytes = bytes;
        }
    }

    private final FileUploadRequest request;
    private final InputStream input;
    private final UploadTaskType.UploadMode uploadType;
    private final int partSize;
    private int nextIndex = 1;
    private int donePartCount;
    private volatile boolean failed;
    private volatile UploadError error;

    public ParallelUploadContext(FileUploadRequest request, InputStream input, UploadTaskType.UploadMode uploadType,
            int partSize) {
        this.request = request;
        this.input = input;
        this.uploadType = uploadType;
        this.partSize = partSize;
    }

    /**
     * The next part to send, or null when all are taken or the upload failed.
     */
    public synchronized Part nextPart() throws IOException {
        if (failed || nextIndex > request.getPartNum()) {
            return null;
        }
        byte[] buffer = new byte[partSize];
        int length = 0;
        while (length < partSize) {
            int read = input.read(buffer, length, partSize - length);
            if (read < 0) {
                break;
            }
            length += read;
        }
        return new Part(nextIndex++, length == partSize ? buffer : Arrays.copyOf(buffer, length));
    }

    public synchronized void partDone() {
        donePartCount++;
        if (donePartCount >= request.getPartNum() && request.getLatch() != null) {
            request.getLatch().countDown();
        }
    }

    public synchronized void fail(UploadError uploadError) {
        if (!failed) {
            failed = true;
            error = uploadError;
            if (request.getLatch() != null) {
                request.getLatch().countDown();
            }
        }
    }

    public boolean isFailed() {
        return failed;
    }

    public UploadError getError() {
        return error;
    }

    public UploadTaskType.UploadMode getUploadType() {
        return uploadType;
    }
}
