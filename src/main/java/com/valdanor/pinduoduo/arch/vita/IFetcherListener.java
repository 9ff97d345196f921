/*
 * Callback contract for the end of a component fetch. UpdateResult gives the coarse outcome,
 * ResultType the specific reason, and FetchEndInfo bundles both with the component id, message and
 * two timing values. Implementers must supply the three-argument onFetchEnd; the FetchEndInfo
 * overload forwards to it by default, so overriding that overload is optional.
 */
package com.valdanor.pinduoduo.arch.vita;

public interface IFetcherListener {

    enum UpdateResult {
        NO_UPDATE,
        SUCCESS,
        FAIL,
    }

    /**
     * Finer reason for an outcome, carried in ResultInfo and FetchEndInfo; the three-argument
     * callback never receives it.
     */
    enum ResultType {
        SUCCESS,
        SUCCESS_ADV,
        NO_UPDATE_QPS,
        NO_UPDATE_API,
        EXCEPTION_PROTECTION,
        API_SENT_FAIL, // failed to send the request
        APP_BACKGROUND, // background
        NO_NETWORK, // no network
        API_RESULT_ERROR, // api return failure
        NO_UPDATE_LOCAL_NULL,
        DOWNLOAD_CALLBACK_ERROR, // download fails
        PATCH_FAIL,
        ALL_RETRY_FAIL, // exception, retry fail
        BLACK_LIST, // black list
        DOWNLOAD_HANDLE_ERROR,
        VERIFY_FAIL,
        DOWNGRADE_ERROR, // downgrade retry fail
        LOCK_WRITE_FAIL, // multi-process lock error
        HIT_FORBID_MODE,
        OTHER_EXCEPTION,
    }

    class ResultInfo {
        public ResultType resultType;
        public String errorMsg;

        public ResultInfo(ResultType resultType, String errorMsg) {
            this.resultType = resultType;
            this.errorMsg = errorMsg;
        }
    }

    class FetchEndInfo {
        public String compId;
        public UpdateResult result;
        public String errorMsg;
        public ResultType resultType;

        public long fetchToDownloadTime;
        public long downloadTime;

        public FetchEndInfo(
            String compId,
            UpdateResult result,
            String errorMsg,
            ResultType resultType,
            long fetchToDownloadTime,
            long downloadTime
        ) {
            this.compId = compId;
            this.result = result;
            this.errorMsg = errorMsg;
            this.resultType = resultType;
            this.fetchToDownloadTime = fetchToDownloadTime;
            this.downloadTime = downloadTime;
        }

        /**
         * Renders every field for logs; string fields sit inside quotes, so a null compId prints
         * as compId='null'.
         */
        @Override
        public String toString() {
            return "FetchEndInfo{" +
                "compId='" + compId + '\'' +
                ", result=" + result +
                ", errorMsg='" + errorMsg + '\'' +
                ", resultType=" + resultType +
                ", fetchToDownloadTime=" + fetchToDownloadTime +
                ", downloadTime=" + downloadTime +
                '}';
        }
    }

    /**
     * Default bridge: only compId, result and errorMsg reach the three-argument callback, so
     * resultType and both timing values are dropped unless this overload is overridden.
     */
    default void onFetchEnd(FetchEndInfo fetchEndInfo) {
        onFetchEnd(fetchEndInfo.compId, fetchEndInfo.result, fetchEndInfo.errorMsg);
    }

    void onFetchEnd(
        String compId,
        UpdateResult result,
        String message
    );
}
