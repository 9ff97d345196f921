/*
 * Declares the asynchronous fetch and query calls, the integer codes their callbacks receive, and
 * the four server environments. The implementation passes SUCCESS with a response, or a negative
 * code with null.
 */
package com.valdanor.pinduoduo.arch.vita.client;

public interface VitaClient {

    void fetch(FetchReq fetchReq, Callback2<FetchResp> callback);

    void query(QueryReq queryReq, Callback2<QueryResp> callback);

    int SUCCESS = 0;
    int ERROR_REQUEST_URL = -1;
    int ERROR_RESPONSE_ILLEGAL = -2;
    int ERROR_REQUEST_FAILURE = -3;
    int ERROR_ILLEGAL_REQUEST = -4;

    interface Callback2<T> {
        void onCallback(int errCode, T t);
    }

    enum Env {
        ONLINE_PROD("online_prod"),
        ONLINE_TEST("online_test"),
        HTJ_PROD("htj_prod"),
        HTJ_TEST("htj_test");

        private final String value;

        Env(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
