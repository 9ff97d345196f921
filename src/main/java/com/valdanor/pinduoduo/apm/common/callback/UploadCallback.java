package com.valdanor.pinduoduo.apm.common.callback;

import com.valdanor.pinduoduo.apm.common.interfaces.Listener;

/**
 * Result of a report upload: onComplete on success, onError with the HTTP code (or -1) otherwise.
 */
public interface UploadCallback extends Listener {
}
