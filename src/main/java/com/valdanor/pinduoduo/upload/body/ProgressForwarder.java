/*
 * Passes progress to an optional delegate while keeping the latest byte count, which UploadCall
 * reads after the request to fill in the uploaded bytes.
 */
package com.valdanor.pinduoduo.upload.body;

import com.valdanor.pinduoduo.upload.net.ProgressListener;

class ProgressForwarder implements ProgressListener {

    private final ProgressListener delegate;
    private long bytesDone;
    private long totalBytes;

    public ProgressForwarder(ProgressListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onProgress(long bytesDone, long totalBytes) {
        this.bytesDone = bytesDone;
        this.totalBytes = totalBytes;
        // With a null delegate the counts are still recorded.
        if (delegate != null) {
            delegate.onProgress(bytesDone, totalBytes);
        }
    }


    public long getBytesDone() {
        return bytesDone;
    }

}
