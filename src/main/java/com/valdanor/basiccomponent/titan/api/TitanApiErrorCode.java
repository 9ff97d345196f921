package com.valdanor.basiccomponent.titan.api;

/**
 * Error codes of long-link API calls. Positive values; the network layer negates them when it
 * reports them as its own error codes.
 */
public enum TitanApiErrorCode {
    TITAN_SUCCESS(0),
    TITAN_HTTP_STATUS_CODE_200(200),
    TTIAN_DISABLE_BY_LOCAL(601),
    TITAN_DISABLE_BY_SERVER(602),
    TITAN_INVALID_URL(603),
    TITAN_NOT_CONNECTED(604),
    TITAN_NOT_FOUND_API(605),
    TITAN_API_NEED_AUTH(606),
    TITAN_API_ABKEY_MISMATCH(607),
    TITAN_API_APP_VERSION_MISTMATCH(608),
    TITAN_FAILED_TOO_MUCH_ON_THIS_API(609),
    TITAN_UNSUPPORT_HOST(610),
    TITAN_API_HIT_FAST_REJECT(611),
    TITAN_API_HIT_BLACKLIST(612),
    TITAN_API_DEBUG_DISABLE(613),
    TITAN_INTERNAL_EXCEPTION(614),
    TITAN_API_BIG_BODY(615),
    TITAN_INVALID_REQ_PARAM(620),
    TITAN_SERVICE_NOT_READY(621),
    TITAN_SERVICE_REMOTE_EXCEPTION(622),
    TITAN_API_TITAN_HAS_NOT_INIT(623),
    TITAN_UNRECONGNIZED_EXCEPTION(624),
    TITAN_API_TITAN_ANR_TIMEOUT(625);

    private final int value;

    TitanApiErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static boolean isBigBodyErrorCode(int code) {
        return code == TITAN_API_BIG_BODY.value;
    }

    public static boolean isFastRejectErrorCode(int code) {
        return code == TITAN_API_HIT_FAST_REJECT.value;
    }

    /**
     * Redirect statuses the short link should follow: 302, and 802 used by the gateway.
     */
    public static boolean isRedirectErrorCode(int statusCode) {
        return statusCode == 302 || statusCode == 802;
    }

    /**
     * A call that ended with an error (any code but success) may go again over the short link;
     * whether it does also depends on how far the request got.
     */
    public static boolean errorCodeCanRetry(int code) {
        return code != TITAN_SUCCESS.value && code != TITAN_HTTP_STATUS_CODE_200.value;
    }
}
