package com.valdanor.pinduoduo.common.upload.task;

/**
 * Monitor that makes finishing a request a single step across tasks.
 */
final class UploadTaskLock {
    private UploadTaskLock() {
    }
}
