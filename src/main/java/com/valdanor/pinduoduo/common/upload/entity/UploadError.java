package com.valdanor.pinduoduo.common.upload.entity;

import java.util.HashMap;
import java.util.List;

/**
 * Outcome of one upload step: code 0 is success, any other code names the step that failed. The
 * reporter reads the same values under its own names (getErrorCode, getErrorMessage, getLinkUrl,
 * getThrowable).
 */
public class UploadError {
    private int code;
    private String message = "";
    private int responseCode;
    private String errorBody = "";
    private Throwable exception;
    private String url = "";
    private HashMap<String, List<String>> preResolveIps;

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return errorBody;
    }

    /**
     * The code the server put in the error body ("error_code"), 0 when there is none.
     */
    public int getServerErrorCode() {
        if (errorBody == null || errorBody.isEmpty()) {
            return 0;
        }
        try {
            return new org.json.JSONObject(errorBody).optInt("error_code", 0);
        } catch (org.json.JSONException e) {
            return 0;
        }
    }

    /**
     * The exception of the failed step; a step that failed without one (or succeeded) is
     * described by an exception carrying its message.
     */
    public Throwable getThrowable() {
        return exception != null ? exception : new Exception(message);
    }

    public String getLinkUrl() {
        return url;
    }

    /**
     * True when the request went to pre-resolved addresses instead of the host's own.
     */
    public boolean isReplaceUrl() {
        return preResolveIps != null && !preResolveIps.isEmpty();
    }

    public String getCustomErrorInfo() {
        return code == 0 ? "" : message;
    }

    @Override
    public String toString() {
        return "UploadError{code=" + code + ", message='" + message + "', responseCode=" + responseCode
                + ", errorBody='" + errorBody + "', exception=" + exception + ", url='" + url
                + "', preResolveIps=" + preResolveIps + '}';
    }

    public static class Builder {
        private final UploadError error = new UploadError();

        public static Builder create() {
            return new Builder();
        }

        public Builder code(int code) {
            error.code = code;
            return this;
        }

        public Builder message(String message) {
            error.message = message;
            return this;
        }

        public Builder responseCode(int responseCode) {
            error.responseCode = responseCode;
            return this;
        }

        public Builder errorBody(String errorBody) {
            error.errorBody = errorBody;
            return this;
        }

        public Builder exception(Throwable exception) {
            error.exception = exception;
            return this;
        }

        public Builder url(String url) {
            error.url = url;
            return this;
        }

        public Builder preResolveIps(HashMap<String, List<String>> preResolveIps) {
            error.preResolveIps = preResolveIps;
            return this;
        }

        public UploadError build() {
            return error;
        }
    }
}
