package com.valdanor.pinduoduo.common.upload.report;

import com.valdanor.pinduoduo.http.error.HttpErrorCodes;

import java.io.IOException;

/**
 * Network error code of a failed step's exception; 0 when it was no network failure.
 */
public class UploadErrorCodes {
    public static int toErrorCode(Throwable throwable) {
        return throwable instanceof IOException ? HttpErrorCodes.getErrorCode((IOException) throwable) : 0;
    }
}
