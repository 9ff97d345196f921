/*
 * Holds the command ids, status flags, protocol magic values, hosts and result codes used by the
 * titan layer. It also holds lookups that classify a result code by a linear scan of fixed arrays.
 * The sets overlap: API_FAIL_BACK_RESULT_CODES and API_WITHOUT_CMT_RESULT_CODES hold the same four
 * codes, and 812 alone forms the global set.
 */
package com.valdanor.basiccomponent.titan.constant;

public class CommonConstants {

    public static final String HTTP_COMMAND_REPORT_URL = "https://apiv4.shop.example/api/ant/message/url/result";


    public static final int DEFAULT_PUSH_CMD_ID = 2;

    public static final int DEFAULT_HTTP_CMD_ID = 4;

    public static final int DEFAULT_SESSION_CMD_ID = 6;

    public static final int DEFAULT_CLIENT_CONFIG_CMD_ID = 7;

    public static final int DEFAULT_CLIENT_DEBUG_CMD_ID = 8;

    public static final int DEFAULT_CLIENT_OFFLINE_CMD_ID = 5;

    // foreground
    public static final int DEFAULT_CLIENT_SWITCH_FOREGROUND_CMD_ID = 0x0102;

    // background
    public static final int DEFAULT_CLIENT_SWITCH_BACKGROUND_CMD_ID = 0x0103;

    /**
     * Command ids are plain ints matched by value, so each must stay distinct; the hex ones are
     * 258, 259, 264 and 265.
     */
    public static final int DEFAULT_IM_CMD_ID = 3;

    /**
     * 通用事件的cmdid。
     * 只在AntService中当作常量使用，因为会有旧代码使用
     */
    public static final int DEFAULT_CLIENT_COMMON_EVENT_CMD_ID = 0x0109;


    /**
     * client调用pdd接口命令.
     * <p/>
     * 只在AntService中当作常量使用，因为会有旧代码使用
     */
    public static final int DEFAULT_CLIENT_INVOKE_CMD_ID = 0x0108;

    public static final int DEFAULT_CLIENT_DOMAIN_CHECK_CMD_ID = 9;

    public static final int DEFAULT_CLIENT_BROADCAST_CMD_ID = 10;

    /**
     * 单播的消息命令
     */
    public static final int DEFAULT_CLIENT_UNICAST_CMD_ID = 11;

    /**
     * 更新router表的命令id
     */
    public static final int DEFAULT_CLIENT_API_ROUTER_UPDATE_CMD_ID = 12;

    /**
     * 业务端inbox请求的cmd id
     */
    public static final int DEFAULT_CLIENT_BUSINESS_INBOX_CMD_ID = 13;

    /**
     * 后台PDDID-INBOX SharedHash 压缩cmd id
     */
    public static final int DEFAULT_CLIENT_PDDID_INBOX_CMD_ID = 16;

    /**
     * 后台，连接大网状态命令字
     */
    public static final int DEFAULT_CLIENT_HTTP_COMMAND_CMD_ID = 17;

    /**
     * 发送到服务器的网络状态标识无.
     */
    public static final int STATUS_CHECK_FLAG_CONNECTION = 1;

    /**
     * 发送到服务器的网络状态标识,鉴.
     */
    public static final int STATUS_CHECK_FLAG_AUTH = 2;

    /**
     * 发送到服务器的网络状态标识,服务同标.
     */
    public static final int STATUS_CHECK_FLAG_API_AVAILABLE = 4;

    /**
     * Each MAGIC_Vn holds n minus 1, so MAGIC_V1 is 0 and MAGIC_V10 is 9.
     */
    public static final int MAGIC_V1 = 0;

    public static final int MAGIC_V2 = 1;

    public static final int MAGIC_V3 = 2;

    public static final int MAGIC_V4 = 3;

    public static final int MAGIC_V5 = 4;

    public static final int MAGIC_V6 = 5;

    public static final int MAGIC_V7 = 6;

    public static final int MAGIC_V8 = 7;

    public static final int MAGIC_V9 = 8;

    public static final int MAGIC_V10 = 9;

    /**
     * ftt协议的cmdid。
     * 只在AntService中当作常量使用，因为会有旧代码使用
     */
    public static final int DEFAULT_ANT_CMD_ID = 1;

    public static final String DEFAULT_RELEASE_HOST = "titan.long.host.ykd";

    // qa
    public static final String DEFAULT_DEBUG_HOST = "titan.long.host.htj";

    /**
     * Default port
     */
    public static final int DEFAULT_PORT = 80;


    /**
     * Negative codes mark invalid and initial states and 0 marks success. Small positives are
     * failures, 404, 500 and 502 reuse HTTP statuses, and the 7xx and 8xx codes cover session
     * retry and fail-over outcomes.
     */
    public static final int ANT_RESULT_CODE_INVALID = -1;
    // init result
    public static final int ANT_RESULT_CODE_INIT = -2;
    // success result
    public static final int ANT_RESULT_CODE_SUCCESS = 0;
    // failed result, can retry
    public static final int ANT_RESULT_CODE_FAILED = 1;
    // auth failed, can't retry
    public static final int ANT_RESULT_CODE_NEED_AUTH = 2;
    // payload error, can't retry
    public static final int ANT_RESULT_CODE_PAYLOAD_ERROR = 3;
    // if receive session timeout, remove session, and retry without retry_count
    public static final int ANT_RESULT_CODE_RETRY_SESSION = 701;
    // http 404 -> invalid api.
    public static final int ANT_RESULT_CODE_API_NOT_FOUND = 404;
    // http 500 -> api server error.
    public static final int ANT_RESULT_CODE_API_SERVER_ERROR = 500;
    // http 502 proxy error.
    public static final int ANT_RESULT_CODE_API_TIMEOUT = 502;
    // fast reject HTTP API.
    public static final int ANT_RESULT_CODE_API_FAST_REJECTED = 810;
    // back up api failed(include with cmt).
    public static final int ANT_RESULT_CODE_API_FAIL_OVER = 811;
    // back up api failed(do not do cmt) by fast reject(include all api).
    public static final int ANT_RESULT_CODE_API_SERVER_ALL_DOWN = 812;
    // back up api failed(do not do cmt).
    public static final int ANT_RESULT_CODE_API_FAIL_OVER_NEW = 813;

    public static final int CLIENT_VERSION = 0;


    // api backup & fast reject
    public static final int[] API_FAIL_BACK_RESULT_CODES = new int[]{
            ANT_RESULT_CODE_PAYLOAD_ERROR,
            ANT_RESULT_CODE_RETRY_SESSION,
            ANT_RESULT_CODE_API_FAST_REJECTED,
            ANT_RESULT_CODE_API_SERVER_ALL_DOWN
    };

    // http api backup
    public static final int[] API_FAIL_BACK_WITHOUT_RETRY_RESULT_CODES = new int[]{
            ANT_RESULT_CODE_API_FAIL_OVER,
            ANT_RESULT_CODE_API_FAIL_OVER_NEW,
    };

    // fast reject http api
    public static final int[] API_FAIL_BACK_GLOBAL_RESULT_CODES = new int[]{
            ANT_RESULT_CODE_API_SERVER_ALL_DOWN,
    };

    // api not do count
    public static final int[] API_WITHOUT_CMT_RESULT_CODES = new int[]{
            ANT_RESULT_CODE_PAYLOAD_ERROR,
            ANT_RESULT_CODE_RETRY_SESSION,
            ANT_RESULT_CODE_API_FAST_REJECTED,
            ANT_RESULT_CODE_API_SERVER_ALL_DOWN,
    };

    /**
     * True only for 3, 701, 810 or 812; any other code, including 0, returns false.
     */
    public static boolean isApiFailBackResultCode(int code) {
        for (int resultCode : API_FAIL_BACK_RESULT_CODES) {
            if (resultCode == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the fail-over codes 811 and 813.
     */
    public static boolean isApiFailBackWithoutRetryResultCode(int code) {
        for (int resultCode : API_FAIL_BACK_WITHOUT_RETRY_RESULT_CODES) {
            if (resultCode == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for 812.
     */
    public static boolean isApiFailBackGlobalResultCode(int code) {
        for (int resultCode : API_FAIL_BACK_GLOBAL_RESULT_CODES) {
            if (resultCode == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the same four codes as isApiFailBackResultCode but scans its own array, so changing
     * one array leaves the other lookup untouched.
     */
    public static boolean isApiWithoutCmtResultCode(int code) {
        for (int resultCode : API_WITHOUT_CMT_RESULT_CODES) {
            if (resultCode == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * With checkHttpCode set, any 2xx passes, so 204 is ok and 300 is not. Without it only 0
     * counts, so an HTTP 200 passed without the flag is not ok.
     */
    public static boolean isResultCodeOk(int resultCode, boolean checkHttpCode) {
        return checkHttpCode ? resultCode >= 200 && resultCode < 300 : resultCode == ANT_RESULT_CODE_SUCCESS;
    }

    /**
     * Only 701 asks for a retry; every other code returns false, including 1.
     */
    public static boolean isRetryResultCode(int code) {
        return code == ANT_RESULT_CODE_RETRY_SESSION;
    }
}
