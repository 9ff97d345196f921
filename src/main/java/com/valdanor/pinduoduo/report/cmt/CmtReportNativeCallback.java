package com.valdanor.pinduoduo.report.cmt;

import java.nio.ByteBuffer;

/**
 * Called by the native reporter to build and send one batch of the records it collected.
 */
public interface CmtReportNativeCallback {
    void makeReportDataAndSend(String path, ByteBuffer[] byteBuffers, int count, long reportId, String extra);
}
