/*
 * Lists failure reasons for dynamic native library handling, each with a numeric code and a short
 * English message. Codes are grouped by thousands: 1000 for timeout, 2000s for unzip, 3000s for
 * fetch, 4000 for load, 5000s for component handling and 6000 for an illegal name, with 0 meaning
 * unknown.
 */
package com.valdanor.pinduoduo.dynamic_so;

public enum DynamicSoErrorCode {

    UNKNOWN(0, "unknown"),
    TIME_OUT(1000, "load time out"),
    UNZIP_FAIL(2000, "unzip fail"),
    UNZIP_PERMISSION_FAIL(2001, "unzip fail permission"),
    UNZIP_NO_SPACE_FAIL(2002, "unzip fail no space"),
    FETCH_FAIL(3000, "fetch fail"),
    FETCH_PROTECTION_FAIL(3004, "fetch fail exception protection"),
    FETCH_BACKGROUND_FAIL(3006, "fetch fail background"),
    FETCH_NO_NETWORK_FAIL(3007, "fetch fail no network"),
    FETCH_API_ERROR_FAIL(3008, "fetch fail api result error"),
    FETCH_NO_VERSION_FAIL(3009, "fetch fail local remote no version"),
    FETCH_DOWNLOAD_FAIL(3010, "fetch fail download"),
    FETCH_PATCH_FAIL(3011, "fetch fail patch"),
    FETCH_ALL_RETRY_FAIL(3012, "fetch fail all retry"),
    FETCH_BLACK_LIST_FAIL(3013,"fetch fail hit black list"),
    FETCH_DOWNLOAD_HANDLE_FAIL(3014,"fetch fail download handle"),
    LOAD_FAIL(4000, "load so fail"),
    HANDLE_COMP_FAIL(5000, "handle component fail"),
    MOVE_COMP_FAIL(5001, "move component fail"),
    ILLEGAL_SO_NAME(6000, "illegal so name");

    /**
     * The final fields are assigned here although they are declared further down, which Java
     * allows.
     */
    DynamicSoErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    private final int code;
    private final String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
