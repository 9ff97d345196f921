/*
 * Holds the shared string keys, numeric group ids and time units used by the code that works with
 * config, AB and experiment data. These include storage keys for the MMKV key-value store, lock
 * file and broadcast names, HTTP header names, and field names and values for metric reports.
 * Nothing here runs. Every member is a primitive or String field of an interface, so each is
 * implicitly public static final and a compile-time constant that javac copies into every class
 * reading it. A changed value takes effect in a caller only after that caller is recompiled.
 */
package com.valdanor.pinduoduo.arch.config.internal;

/**
 * Implementing this interface brings every constant into a class unqualified; writing
 * CommonConstants.NAME keeps them out of the class's own namespace.
 */
public interface CommonConstants {
    String HEADER_NAME = "PDD-CONFIG";

    //****************************************mmkv start*****************************************//
    String MMKV_CONFIG_KV = "mango-config-kv";

    String MMKV_KEY_TYPE_INVALID = "type_invalid";

    String NEWAB_PROTOCOL_VERSION = "newab_protocol_version";

    //****************************************mmkv end*****************************************//

    //****************************************run type start*****************************************//
    /**
     * 开发环境
     */
    String ENV_TESTING = "test";
    /**
     * prod环境
     */
    String ENV_PROD = "prod";

    /**
     * These ids and the run-type ints below are plain ints, and several share values: UID and
     * EXP_MALL_ID are both 2, and DEVICE and EXP_UID are both 1. The compiler cannot tell the
     * groups apart, so compare a value only against constants of the group it came from.
     */
    int EXP_MALL_ID = 2;

    int AB_MALL_ID = 3;

    int DUMMY = 0;

    int DEVICE = 1;

    int UID = 2;

    int EXP_UID = 1;

    //****************************************run type end*****************************************//
    //****************************************ext start*****************************************//
    String COMMON_MMKV = "mango-config";
    String AB = "mango_ab";
    String AB_EXP = "mango_ab_exp";
    //****************************************ext end*****************************************//

    //****************************************MMKV KEY start*****************************************//
    String KEY_AB_HEADER_VER = "abworker_ab_header_ver";
    /**
     * These strings are keys in persistent storage, so renaming one leaves any value written under
     * the old string unreachable on later launches.
     */
    String KEY_DATA_UID = "abworker_data_uid";
    /**
     * The data-uid and update-time keys come in AB and exp pairs with distinct strings, so the two
     * kinds of data never overwrite each other.
     */
    String KEY_EXP_DATA_UID = "ab_exp_worker_data_uid";
    String KEY_AB_UPDATE_TIME = "ab_update_time";
    String KEY_AB_EXP_UPDATE_TIME = "ab_exp_update_time";
    String KEY_CUR_UID = "cur_uid";
    String KEY_EXP_TAG = "ab_tag";
    /**
     * Uses a dotted group.name form, like the ab_center. keys further down, unlike the flat
     * snake-case storage keys around it.
     */
    String KEY_AB_DELAY_TIME_CONFIG = "config.gateway_update_ab_delay_max_time";
    String AB_LAST_SET_TIME_MILLIS = "ab_last_set_time_millis";
    /**
     * Declared long although the number fits in an int, so callers get a long without a cast; the
     * same holds for the other group ids here.
     */
    long AB_AND_EXP_CHANGE_GROUP_ID = 10675;
    String KEY_AB_CDN_UPDATE_CONFIG_5420 = "ab_cdn_update_config_5420";
    //****************************************MMKV KEY end*****************************************//

    //****************************************SP Key name start*****************************************//
    /**
     * mmkv迁移sp里旧实验的name
     */
    String AB_MIGRATE_OLD_MODULE_DATA = "ab_migrate_old_module_data";

    String AB_LAST_DELAY_TIME = "ab_last_delay_time";

    /**
     * This key and MONICA_VERSION_CONFIG_KEY use the dotted ab_center. form, while
     * KEY_MONICA_VERSION is a flat key. The two version constants hold different strings and are
     * not interchangeable.
     */
    String MONICA_LIMIT_TIME_CONFIG_KEY = "ab_center.rate_limit_time";

    String MONICA_VERSION_CONFIG_KEY = "ab_center.cur_version";

    String KEY_MONICA_VERSION = "key_monica_version";

    /**
     * 客户上报的新版本key
     */
    String KEY_NEW_VERSION = "newVersion";

    /**
     * 客户上报的旧版本key
     */
    String KEY_OLD_VERSION = "oldVersion";
    //****************************************SP Key name end*****************************************//

    /**
     * 通信协议的key
     */
    String KEY_EXP_VALUE_DIGEST_CONFIG = "ab_center.exp_value_digest_config";

    String KEY_GROUP_ID_TRACK_NEW = "ab_center.new_report_config";

    //****************************************Other Constants start*****************************************//
    String DIR_NAME = "mango";
    String CONFIG_PUBLIC_KEY_64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB";
    /**
     * Stored as the String "1", not an int. Compare it with equals, because a string built at
     * runtime is not the same object and == would be false.
     */
    String CONFIG_SECRET_KEY_VERSION = "1";
    String KEY_BROADCAST_CONFIG_CHECK = ".config_check";
    String KEY_BROADCAST_MMKV_ERROR_UPDATE = ".mmkv_error_update";
    String KEY_PROCESS_NAME = "processName";
    String KEY_BROADCAST_SEND_PROCESS_NAME = "send_broadcast_process_name";
    /**
     * These values are bare file names, not paths. Two code paths use the same lock file only if
     * they use the same constant, so each distinct name here gives a separate file.
     */
    String FILE_NAME_AB_UPDATE_LOCK = "ab_update_lock";
    String FILE_NAME_CONFIG_UPDATE_LOCK = "config_update_lock_file";
    String FILE_NAME_EXP_NET_UPDATE_LOCK = "exp_net_update_lock_prefix";
    String FILE_NAME_AB_NET_UPDATE_LOCK = "ab_net_update_lock_prefix";
    String FILE_NAME_EXP_AB_UPDATE = "exp_ab_update";
    String FILE_NAME_SAVE_CONFIG_TO_MMKV = "save_config_to_mmkv";
    String FILE_NAME_SAVE_CONFIG_LOCK = "save_config_lock_file";
    String FILE_NAME_WRITE_ERROR_INFO = "write_error_info";
    String MMKV_KEY_SAVE_CONFIG_FILE_PROCESS_LOCK_FLAG = "save_config_file_process_lock_flag";
    String MMKV_EXP_COMMON_DATA = "exp_common_data";
    String MMKV_EXP_TAG_REPORT_DAY = "exp_tag_report_day";
    String MMKV_EXP_TAG_REPORT_TIME = "exp_tag_report_time";
    String MMKV_EXP_TAG_REPORT_UID = "exp_tag_report_uid";
    /**
     * Both prefixes end in an underscore that separates the fixed part from the text appended to
     * it; for example, appending 100 to this prefix gives KEY_AB_UPGRADED_FOR_APP_VER_100.
     */
    String PREFIX_KEY_AB_UPGRADED_FOR_APP_VER = "KEY_AB_UPGRADED_FOR_APP_VER_";
    String PREFIX_KEY_EXP_UPDATE_FOR_APP_VER = "exp_updated_for_app_ver_";
    String MMKV_KEY_SAVE_CONFIG_STATUS = "save_config_status";
    String MMKV_KEY_UPDATE_CONFIG_TIME = "updateConfigTime";
    String MMKV_KEY_HAS_OPEN_SWITCH = "has_open_switch";
    /**
     * The full-update flags exist in three separate keys, for config, AB and exp, so setting one
     * leaves the other two unchanged.
     */
    String MMKV_KEY_CONFIG_HAS_FULL_UPDATE = "config_has_full_update";
    String MMKV_KEY_AB_HAS_FULL_UPDATE = "ab_has_full_update";
    String MMKV_KEY_EXP_HAS_FULL_UPDATE = "exp_has_full_update";
    /**
     * AB and exp digests are kept under separate keys, so each kind of data is compared against
     * its own stored value.
     */
    String MMKV_KEY_AB_DIGEST = "ab_digest";
    String MMKV_KEY_EXP_AB_DIGEST = "exp_ab_digest";
    String KEY_CHECK_MMKV_SUCCESS = "check_mmkv_success";

    //****************************************other report event start*****************************************//
    String SALT_AB_OPEN_REPORT_LOCAL_DATA_EMPTY = "open_report_local_data_empty";
    //****************************************other report event end*****************************************//
    String KEY_NEW_EXP_AB_VERSION = "newExpAbVer";
    /**
     * The new and old config version keys are spelled remoteCV and localCV, so reports carry those
     * strings rather than anything matching the constant names.
     */
    String KEY_NEW_CONFIG_VERSION = "remoteCV";
    String KEY_OLD_CONFIG_VERSION = "localCV";
    String KEY_OLD_EXP_AB_VERSION = "oldExpAbVer";
    String KEY_LOCAL_CONFIG_VERSION = "mango.local_config_version";
    String KEY_LOCAL_PROPERTY_PREFIX = "KEY_LOCAL_PROPERTY_PREFIX_MONICA";
    /**
     * Ends in an underscore like the storage prefixes above, keeping whatever is appended apart
     * from the fixed text.
     */
    String KEY_INITIALIZER_DONE_FOR = "KEY_INITIALIZER_DONE_FOR_";
    String VALUE_AB_TITAN_UPDATE = "ab_titan_update";
    String VALUE_AB_UPDATE_PROCESS_NAME = "ab_update_process_name";
    String VALUE_EXP_AB_TITAN_UPDATE = "exp_ab_titan_update";
    String VALUE_CONFIG_TITAN_UPDATE = "config_titan_update";
    String VALUE_AB_VERSION_EQUAL = "ab_version_equal";
    String KEY_CONFIG_VERSION_EQUAL = "ab_version_equal";
    String VALUE_AB_NEW_VERSION = "ab_new_version";
    String VALUE_AB_OLD_VERSION = "ab_old_version";
    String VALUE_EXP_AB_NEW_VERSION = "exp_ab_new_version";
    String VALUE_EXP_AB_OLD_VERSION = "exp_ab_old_version";
    String VALUE_AB_SAVE_FAILED_CMT_REPORT = "save_failed_ab_report";
    String VALUE_CONFIG_SAVE_FAILED_CMT_REPORT = "save_failed_config_report";
    String VALUE_CONFIG_SAVE_CMT_REPORT = "save_config_report";

    long KEYS_USING_WHEN_STARTUP_REPORT_GROUP_ID = 91115;

    //****************************************MMKV TAG start*****************************************//
    String VALUE_CREATE_MMKV_TIME = "create_mmkv";
    /**
     * Tag values are matched as exact strings, so their mixed hyphen and underscore spelling has
     * to stay as it is.
     */
    String VALUE_CONTEXT_TRIGGER_INIT = "context_trigger";
    String VALUE_MAIN_TRIGGER_INIT = "main_trigger";
    String VALUE_ONINIT = "onInit-cost";
    String VALUE_AB_INIT = "ab-init";
    String VALUE_EVENT_DISPATCHER_COST = "event-dispatcher-cost";
    //****************************************MMKV TAG end*****************************************//
    String VALUE_DEBUG_INIT = "debug_init";

    //****************************************base key name --- 上报的 name 与字段start*****************************************//
    String KEY_NAME = "keyName";
    String KEY_COUNT = "keyCount";
    String KEY_THREAD_COST_TIME = "threadCostTime";
    String KEY_THREAD_CPU_COST_TIME = "threadCpuCostTime";
    String KEY_COST_TIME = "costTime";
    String KEY_CPU_COST_TIME = "cpuCostTime";
    long SAVE_MMKV_FAILED = 11096;
    String REPORT_AB_RESPONSE_SIZE = "ab_response_size";
    String REPORT_WRITE_SIZE = "write_size";
    String REPORT_TAG_WRITE_SIZE = "tag_write_size";
    String REPORT_UPDATE_CONFIG_SIZE = "update_config_size";
    String REPORT_MMKV_CONFIG_SIZE = "mmkv_size";
    String REPORT_AB_MMKV_SIZE = "ab_mmkv_size";
    /**
     * HTTP header field names compare case-insensitively, so a response may carry these four names
     * in a different letter case than the lowercase strings here.
     */
    String CONFIG_HEADER_SIGN = "x-cos-meta-config-ms";
    String CONFIG_HEADER_CVV = "x-cos-meta-config-cvv";
    String CONFIG_HEADER_SECRET_KEY = "x-cos-meta-config-s";
    String CONFIG_HEADER_FULL_MD5 = "x-cos-meta-config-m";
    /**
     * A bare host with no scheme, port or path; a caller must add those when building a URL from
     * it.
     */
    String API_HOST = "meta.pinduoduo.com";
    long COST_TIME_GROUP_ID = 10465L;

    long MMKV_READ_WRITE_REPORT_GROUP_ID = 91576;

    String KEY_IN_ACTIVITY = "inDowngradeDuration";
    String KEY_NO_IN_ACTIVITY = "NotInDowngradeDuration";
    /**
     * There is one downgrade type for each of seven stages: download, signature verify, MD5 check,
     * decrypt, decompress, diff and save. Each of these stages also has the event values,
     * finish-time key and fail-reason key declared below.
     */
    String DOWNGRADE_TYPE_DOWNLOAD_FAIL = "downgrade_type_download_fail";
    String DOWNGRADE_TYPE_VERIFY_SIGN_FAIL = "downgrade_type_verify_sign_fail";
    String DOWNGRADE_TYPE_MD5_CHECK_FAIL = "downgrade_type_md5_check_fail";
    String DOWNGRADE_TYPE_DECRYPT_FAIL = "downgrade_type_decrypt_fail";
    String DOWNGRADE_TYPE_DECOMPRESS_FAIL = "downgrade_type_decompress_fail";
    String DOWNGRADE_TYPE_DIFF_FAIL = "downgrade_type_diff_fail";
    String DOWNGRADE_TYPE_SAVE_FAIL = "downgrade_type_save_fail";

    String REPORT_ERROR = "report_error";
    String REPORT_IS_MULTI_PROCESS = "is_multi_process";
    String REPORT_IS_COLD_START_CHECK = "is_cold_start_check";
    /**
     * Four trigger values name what started an update: push, config, timer query, or other.
     */
    String REPORT_EVENT_VALUE_UPDATE_BY_PUSH = "byPush";
    String REPORT_EVENT_VALUE_UPDATE_BY_CONFIG = "byConfig";
    String REPORT_EVENT_VALUE_UPDATE_BY_CHECK_TIMER_QUERY = "checkTimerQuery";
    String REPORT_EVENT_VALUE_UPDATE_BY_OTHER = "other";
    /**
     * Holds the same string as REPORT_KEY_IS_RETRY, so either constant writes the same report
     * field.
     */
    String REPORT_IS_RETRY = "is_retry";
    String REPORT_KEY_RETRY_REASON = "retry_reason";
    String REPORT_EVENT_VALUE_COLD_START = "coldLaunch";
    /**
     * The request stage has only start and success values; its failures go under
     * REPORT_EVENT_VALUE_REQUEST_ERROR_TYPE instead of a request_fail value.
     */
    String REPORT_EVENT_VALUE_REQUEST_START = "request_start";
    String REPORT_EVENT_VALUE_REQUEST_SUCC = "request_succ";
    String REPORT_EVENT_VALUE_DOWNLOAD_START = "download_start";
    String REPORT_EVENT_VALUE_DOWNLOAD_SUCC = "download_succ";
    String REPORT_EVENT_VALUE_DOWNLOAD_FAIL = "download_fail";
    String REPORT_EVENT_VALUE_DYNAMIC_PROPERTY = "dynamicProperty";
    String REPORT_EVENT_VALUE_GATEWAY = "gateway";
    String REPORT_KEY_FROZEN_TIME = "frozen_time";
    /**
     * From verify through save, each stage has a start, succ and fail value, matching the download
     * triple above. A new stage needs a value in each of the parallel groups (event values, finish
     * time, fail reason, downgrade type) to keep them aligned.
     */
    String REPORT_EVENT_VALUE_VERIFY_START = "verify_start";
    String REPORT_EVENT_VALUE_VERIFY_SUCC = "verify_succ";
    String REPORT_EVENT_VALUE_VERIFY_FAIL = "verify_fail";
    String REPORT_EVENT_VALUE_MD5_CHECK_START = "md5_check_start";
    String REPORT_EVENT_VALUE_MD5_CHECK_SUCC = "md5_check_succ";
    String REPORT_EVENT_VALUE_MD5_CHECK_FAIL = "md5_check_fail";
    String REPORT_EVENT_VALUE_DECRYPT_START = "decrypt_start";
    String REPORT_EVENT_VALUE_DECRYPT_SUCC = "decrypt_succ";
    String REPORT_EVENT_VALUE_DECRYPT_FAIL = "decrypt_fail";
    String REPORT_EVENT_VALUE_DECOMPRESS_START = "decompress_start";
    String REPORT_EVENT_VALUE_DECOMPRESS_SUCC = "decompress_succ";
    String REPORT_EVENT_VALUE_DECOMPRESS_FAIL = "decompress_fail";
    String REPORT_EVENT_VALUE_DIFF_START = "diff_start";
    String REPORT_EVENT_VALUE_DIFF_SUCC = "diff_succ";
    String REPORT_EVENT_VALUE_DIFF_FAIL = "diff_fail";
    /**
     * Perceive has a single event value rather than a triple, with its own finish-time key
     * REPORT_EVENT_KEY_PERCEIVE_UPDATE_FINISH_TIME.
     */
    String REPORT_EVENT_VALUE_PERCEIVE_VERSION = "perceive_version";
    String REPORT_EVENT_VALUE_SAVE_START = "save_start";
    String REPORT_EVENT_VALUE_SAVE_SUCC = "save_succ";
    String REPORT_EVENT_VALUE_SAVE_FAIL = "save_fail";
    String REPORT_EVENT_VALUE_SAVE_ERROR_TYPE = "save_error";
    String REPORT_EVENT_VALUE_REQUEST_ERROR_TYPE = "request_error";
    String REPORT_EVENT_VALUE_UPDATE_FAIL = "update_fail";

    String REPORT_EVENT_VALUE_LOGIN_IN = "onLogin";
    String REPORT_EVENT_VALUE_LOGIN_OUT = "onLogout";
    String REPORT_KEY_IS_RETRY = "is_retry";
    String REPORT_EVENT_KEY_START_TIME = "startTime";
    String REPORT_EVENT_KEY_REQUEST_TIME = "requestTime";
    /**
     * Report field names mix snake case (start_download_time, download_size) with camel case
     * (downloadTime), and a reader must match each one exactly as spelled.
     */
    String REPORT_EVENT_KEY_DOWNLOAD_START_TIME = "start_download_time";
    String REPORT_EVENT_KEY_DOWNLOAD_FINISH_TIME = "downloadTime";
    String REPORT_EVENT_KEY_DOWNLOAD_SIZE = "download_size";
    String REPORT_EVENT_KEY_VERIFY_FINISH_TIME = "verifyTime";
    String REPORT_EVENT_KEY_MD5_FINISH_TIME = "md5Time";
    String REPORT_EVENT_KEY_SAVE_TIME = "saveTime";
    String REPORT_EVENT_KEY_DECRYPT_FINISH_TIME = "decryptTime";
    String REPORT_EVENT_KEY_DECOMPRESS_FINISH_TIME = "decompressTime";
    String REPORT_EVENT_KEY_DIFF_FINISH_TIME = "diffTime";
    String REPORT_EVENT_KEY_PERCEIVE_UPDATE_FINISH_TIME = "perceiveUpdateFinishTime";
    String REPORT_EVENT_KEY_UPDATE_FINISH_TIME = "updateFinishTime";
    String REPORT_EVENT_KEY_UPDATE_FINISH_PROCESS_TIME = "updateFinishProcessTime";
    String REPORT_EVENT_KEY_UPDATE_FINISH_CPU_TIME = "updateFinishCpuTime";
    /**
     * There are seven stage-specific fail-reason keys, one for each stage that has a downgrade
     * type; REPORT_EVENT_KEY_FAIL_REASON_MSG below is a separate generic key.
     */
    String REPORT_EVENT_KEY_DOWNLOAD_FAIL_REASON_MSG = "download_fail_reason_msg";
    String REPORT_EVENT_KEY_VERIFY_FAIL_REASON_MSG = "verify_fail_reason_msg";
    String REPORT_EVENT_KEY_MD5_FAIL_REASON_MSG = "md5_fail_reason_msg";
    String REPORT_EVENT_KEY_DECOMPRESS_FAIL_REASON_MSG = "decompress_fail_reason_msg";
    String REPORT_EVENT_KEY_DECRYPT_FAIL_REASON_MSG = "decrypt_fail_reason_msg";
    String REPORT_EVENT_KEY_DIFF_FAIL_REASON_MSG = "diff_fail_reason_msg";
    String REPORT_EVENT_KEY_SAVE_FAIL_REASON_MSG = "save_fail_reason_msg";
    String REPORT_KEY_DOWNLOAD_URL = "downloadUrl";

    /**
     * REPORT_KEY_NEW_VERSION and REPORT_KEY_OLD_VERSION hold the same strings as KEY_NEW_VERSION
     * and KEY_OLD_VERSION, so either pair writes the same report fields.
     */
    String REPORT_KEY_NEW_VERSION = "newVersion";
    String REPORT_KEY_OLD_VERSION = "oldVersion";
    String REPORT_KEY_IS_FIRST_UPDATE = "isFirstUpdate";
    String REPORT_KEY_IS_DIFF = "isDiff";
    String REPORT_KEY_IS_DOWNGRADE = "isDownGrade";
    String REPORT_KEY_PERCEIVE_TYPE = "perceiveType";

    String REPORT_KEY_EVENT = "event";
    String REPORT_EVENT_KEY_FAIL_REASON_MSG = "failReasonMsg";
    String REPORT_EVENT_KEY_FAIL_REASON_TYPE = "failReasonType";
    String REPORT_EVENT_KEY_DOWNGRADE_PRE_TIME = "downgrade_pre_time";
    String REPORT_EVENT_KEY_DOWNGRADE_TYPE = "downgrade_type";

    //****************************************base key name --- 上报的 name 与字段end*****************************************//

    /**
     * 指数据当前是否命中ab更新的过滤表，如果命中则为1
     */
    String KEY_REPORT_AB_CHANGE_KEY = "ab_change_key";

    /**
     * 指数据ab更新的过滤表的大小
     */
    String KEY_REPORT_AB_CHANGE_KEY_SIZE = "ab_change_key_size";

    /**
     * 指数据当前是否命中实验更新的过滤表，如果命中则为1
     */
    String KEY_REPORT_EXP_AB_CHANGE_KEY = "exp_ab_change_key";

    /**
     * The read and write counters are separate fields, so success, error and retry-error counts
     * can be reported side by side under KEY_REPORT_TYPE set to read or write.
     */
    String KEY_RESPONSE_IS_SUCCESS = "response_is_success";
    String KEY_REPORT_READ_ERROR_NUM_WHEN_LOAD = "read_error_num_when_load";
    String KEY_REPORT_READ_SUCCESS_NUM = "read_success_num";
    String KEY_REPORT_READ_ERROR_NUM = "read_error_num";
    String KEY_REPORT_WRITE_SUCCESS_NUM = "write_success_num";
    String KEY_REPORT_WRITE_ERROR_NUM = "write_error_num";
    String KEY_REPORT_WRITE_RETRY_ERROR_NUM = "write_retry_error_num";
    String KEY_REPORT_TYPE = "type";
    String KEY_REPORT_READ = "read";
    String KEY_REPORT_WRITE = "write";
    String KEY_REPORT_SAVE_FILE_FAILED = "save_file_failed";
    String KEY_REPORT_HAS_FULL_UPDATE = "has_full_update";
    String KEY_REPORT_READ_ERROR_NUM_WHEN_LOAD_FAILED = "read_error_num_loaded_failed";
    String KEY_REPORT_ERROR_CODE = "error_code";
    String KEY_REPORT_IS_AB = "is_ab";
    String KEY_REPORT_IS_SWITCH_OPEN = "is_switch_open";
    String KEY_REPORT_MODULE_ID = "module_id";

    /**
     * 60 * 1000 is computed in int arithmetic as 60000 and then widened to long; that value is far
     * below the int limit.
     */
    long ONE_MINUTE = 60 * 1000;

    /**
     * Computed in long arithmetic because ONE_MINUTE is long: 60 * 60000 = 3,600,000 ms.
     */
    long ONE_HOUR = 60 * ONE_MINUTE;

    /**
     * A plain count, not milliseconds, unlike ONE_MINUTE and ONE_HOUR; the same holds for
     * HOURS_IN_ONE_DAY.
     */
    long MINUTES_IN_ONE_HOUR = 60;

    /**
     * Needs scaling before use as a duration, for example HOURS_IN_ONE_DAY * ONE_HOUR = 86,400,000
     * ms.
     */
    long HOURS_IN_ONE_DAY = 24;

    String VALUE_KEY_DATA_SIZE = "key_data_size";

    String VALUE_SUM = "sum";

    String VALUE_AB = "ab";

    String VALUE_EXP_AB = "exp";

    String VALUE_KEY = "key";

    String VALUE_AB_VERSION_PARSE = "ab-ver-parse";

    String VALUE_SAVE_AB_REPORT = "save_ab_report";

    String VALUE_CONFIG = "config";

    String VALUE_AB_INTERFACE = "ab-interface";

    String VALUE_AB_INTERFACE_CONTAIN_BACKUP = "ab-interface-contain-backup";

    String REPORT_EXP_ENTITY = "exp_entity";

    String REPORT_EXP_DECRYPT_ERROR = "exp_decrypt_error";

    String VALUE_LM_COST = "lm-cost";

    String VALUE_AB_BUILD_IN_NEW = "ab-buildin-new";

    String VALUE_CONFIG_UPDATE_ACCELERATE_EFFECT = "config_update_accelerate_effect";

    String VALUE_EXP_UPDATE_ACCELERATE_EFFECT = "exp_update_accelerate_effect";

    String KEY_EVENT_TYPE = "eventType";

    //******************************push start***********************************//

    String KEY_REPORT_COUNT_TYPE = "count";

    String KEY_GET_CVV_FROM_ACTIVITY = "dispatchConfigVersionFromActivity";

    String KEY_TIME_QUERY_CVV = "queryCvvRequest";

    String REPORT_KEY_USE_SYSTEM_CALL = "use_system_call";

    String REPORT_KEY_CONFIG_DOWNLOAD_HOST = "real_used_host";

    String KEY_REPORT_IS_START_BY_USER = "is_process_start_by_user";

    String KEY_REPORT_FREQUENCY = "report_frequency";

    String KEY_REPORT_LOAD_LOCAL_IS_FILE_EMPTY = "load_local_is_file_empty";

    String KEY_REPORT_LOAD_LOCAL_DATA_STATUS = "load_local_data_status";

    String KEY_REPORT_LOAD_LOCAL_DATA_FAIL_MSG = "load_local_data_fail_msg";

    String KEY_REPORT_LOAD_LOCAL_IS_READ_ERROR = "load_local_is_read_error";

    String KEY_REPORT_GET_DEVICE_INFO_COST_TIME = "get_device_info_cost_time";

    long EXP_UPDATE_REPORT_GROUP_ID = 10867;

    /**
     * The config update reports have two group ids, this one and CONFIG_UPDATE_REPORT_GROUP_ID_V2
     * (10845); the constant a caller picks decides which group receives the report.
     */
    long CONFIG_UPDATE_REPORT_GROUP_ID = 10177;

    long CONFIG_CHECK_UPDATE_GROUP_ID = 10880;

    long CONFIG_UPDATE_REPORT_GROUP_ID_V2 = 10845;

    long AB_UPDATE_REPORT_GROUP_ID = 10864;

    /**
     * Holds the bare count 8, not milliseconds; as a duration it is EIGHT_HOUR * ONE_HOUR =
     * 28,800,000 ms.
     */
    long EIGHT_HOUR = 8;

    String KEY_REPORT_AB_KEY = "ab_key";

    String ABTEST_HTJ_HOST = "apiv2.hutaojie.com";
    /**
     * The path begins with a slash, so it can follow ABTEST_HTJ_HOST directly with no separator
     * added.
     */
    String POST_INCREMENT_AB_PATH = "/api/app/v2/abtest";

    String KEY_PAGE_SN = "page_sn";
    String KEY_PAGE_EL_SN = "page_el_sn";
    String KEY_CONTENT_TYPE = "contentType";

    /**
     * Cold-start keys come as exp and config pairs with different spellings (expSwitch against
     * switch, expNeedUpdate against needUpdated), so each must be read under its own constant.
     */
    String KEY_COLD_START_EXP_SWITCH = "expSwitch";
    String KEY_COLD_START_EXP_NEED_UPDATE = "expNeedUpdate";
    String KEY_COLD_START_CONFIG_NEED_UPDATE = "needUpdated";
    String KEY_COLD_START_CONFIG_SWITCH = "switch";

    String KEY_SUB_OP = "sub_op";
    /**
     * KEY_OP and KEY_SUB_OP are distinct fields, so an operation and its sub-operation can be
     * reported together.
     */
    String KEY_OP = "op";
}
