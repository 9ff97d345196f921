package com.valdanor.pinduoduo.xlog_upload;

/**
 * Hosts the log uploader talks to: the file host takes the log archive, the APM host the upload
 * record.
 */
public interface HostProvider {

    String getFileHost();

    String getApmHost();
}
