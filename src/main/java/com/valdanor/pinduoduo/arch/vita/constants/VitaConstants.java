/*
 * Holds shared constants for the component system: configuration and A/B experiment keys, small
 * integer codes for init, toggle, result and move outcomes, environment names, server bases,
 * storage keys, and report event keys and values. The nested classes are only namespaces of static
 * final values, except PatchKind, which also maps a patch mode to a report number. The enums pair
 * a numeric value with a report string. Editing a string here changes the key that is read or
 * written, so data stored or reported under the old string no longer matches.
 */
package com.valdanor.pinduoduo.arch.vita.constants;

public class VitaConstants {

	/**
	 * 配置项的 Key
	 */
	public static class ConfigKeys {

		/**
		 * 需要手动更新的组件及最新版本号配置
		 */
		public static final String KEY_MANUAL_LATEST_VERSION = "component.manual_component_latest_version";

		/**
		 * 前缀匹配
		 */
		public static final String KEY_PREFIX_MATCH = "component.prefix_match";

		/**
		 * 自动更新组件 ab 配置
		 */
		public static final String KEY_AUTO_UPDATE_AB = "component.auto_update_comp_ab";

		public static final String KEY_AUTO_CLEAN_SIZE = "component.auto_clean_update_size";

	}

	/**
	 * Each value is an experiment key string. Renaming a Java constant is harmless, but editing
	 * the string changes which experiment is read.
	 */
	public static class ABTestKeys {

		/**
		 * 前台下载限流
		 */
		public static final String AB_FOREGROUND_DOWNLOAD_LIMIT = "ab_limit_foreground_download_5420";

		/**
		 * 服务端清理逻辑
		 */
		public static final String AB_CLEAN_BY_SERVER = "ab_vita_clean_by_server_5560";

		/**
		 * 组件访问统计
		 */
		public static final String AB_COMP_VISIT_STATS = "ab_comp_visit_statistics_5550";

		/**
		 * 自动清理组件
		 */
		public static final String AB_COMP_AUTO_CLEAN = "comp_auto_clean_5630";

		/**
		 * 上报组件大小
		 */
		public static final String AB_REPORT_STORE_SPACE = "ab_report_comp_store_space_5880";

		/**
		 * 组件用量上报
		 */
		public static final String AB_USAGE_REPORT = "ab_open_comp_usage_report_new_5540";

		/**
		 * 使用 qps 手动更新组件
		 */
		public static final String AB_MANUAL_QPS = "ab_vita_manual_qps_5570";

		/**
		 * 组件使用量每日上报
		 */
		public static final String AB_DAILY_USAGE_REPORT = "ab_comp_daily_usage_report_5630";

		public static final String AB_SO_OPTIMIZE = "ab_comp_so_optimize_5590";

		public static final String AB_DELETE_NOTIFY = "ab_comp_delete_notify_5590";

		public static final String AB_DOWNLOAD_URL_CHECK = "ab_comp_download_url_check_5590";

		public static final String SWITCH_ZIP_DIFF = "support_zip_diff_switch";

		public static final String AB_MANUAL_UPDATE = "ab_comp_manual_update_5700";

		public static final String AB_CONVERSION_RATE_REPORT = "ab_vita_comp_conversion_rate_report_5740";

		public static final String AB_FIRST_HIT_UPDATE = "ab_comp_first_hit_update_5800";

		public static final String AB_NO_UPDATE_LOCAL_NULL = "ab_vita_no_update_local_null_5800";

		public static final String AB_AUTO_UPDATE_SWITCH = "ab_vita_comp_auto_update_swtich_5880";

	}

	/**
	 * Outcome codes for loading a backup component. Neither uses 0, so 0 can mean no outcome yet.
	 */
	public static class InitCode {

		public static final int BACKUP_COMP_LOAD_SUCCESS = 1;
		public static final int BACKUP_COMP_LOAD_FAILURE = 2;

	}

	/**
	 * 差量算法，压缩类型等相关编码
	 */
	public static class PatchKind {
		/**
		 * The MODE_ values are single-bit flags (2, 4, 8), written partly in hex and partly in
		 * decimal.
		 */
		public static final int MODE_DIFF = 0x00000002;
		public static final int MODE_FULL_BR = 0x00000004;
		public static final int MODE_FULL_7Z = 8;

		/**
		 * Maps a mode to its report number. MODE_FULL_BR (4) gives 2 and MODE_FULL_7Z (8) gives 3.
		 * Anything else gives 1, including MODE_DIFF (2) and combined values such as 6, because
		 * the cases match exact values only.
		 */
		public static int mapPatchKind(int code) {
			switch (code) {
				case MODE_FULL_BR:
					return 2;

				case MODE_FULL_7Z:
					return 3;

				default:
					return 1;

			}
		}
	}

	/**
	 * 开关状态
	 */
	public static class ToggleState {
		public static final int STATE_OFF = 0;
		public static final int STATE_ON = 1;
	}

	/**
	 * Four distinct values from 0 to 3, one per state.
	 */
	public static class ResultState {
		public static final int STATE_IDLE = 0;
		public static final int STATE_RUNNING = 1;
		public static final int STATE_DONE = 2;
		public static final int STATE_FAILED = 3;
	}

	/**
	 * 组件移动结果
	 */
	public static class MoveResult {
		/**
		 * Zero means the move was not handled, success is positive and failure is negative.
		 */
		public static final int NOT_HANDLE = 0;
		public static final int SUCCESS = 1;
		public static final int FAILURE = -1;
	}

	/**
	 * 移回组件时的提示信息
	 */
	public static class BackMoveMessages {
		/**
		 * Free-text messages attached when moving a component back fails. They are not lookup
		 * keys.
		 */
		public static final String MSG_LOCK_FAIL = "try lock fail when move comp back";
		public static final String MSG_VERSION_CHANGED = "local comp version change";
	}

	public static class ComponentConstants {
		public static final String COMPONENT_TYPE = "component";
		public static final String WILDCARD = "*";
		public static final String DEFAULT_NAME = "default";
		public static final String WEB_PACKAGE = "com.valdanor.pinduoduo.web";
	}


	/**
	 * Five distinct environment strings. Comparing against these constants avoids a typo silently
	 * matching nothing.
	 */
	public static class EnvName {
		public static final String ENV_HTJ_TEST = "htj_test";
		public static final String ENV_HTJ_PROD = "htj_prod";
		public static final String ENV_ONLINE_PROD = "online_prod";
		public static final String ENV_ONLINE_TEST = "online_test";
		public static final String ENV_UNSELECTED = "unselected";
	}

	/**
	 * URL_API and URL_META have no trailing slash. URL_ASSET_PREFIX ends with one, so a relative
	 * asset path can be appended directly.
	 */
	public static class ServerUrls {
		public static final String URL_API = "https://apiv2.test-host.example";
		public static final String URL_META = "https://meta.app-host.example";
		public static final String URL_ASSET_PREFIX = "file:///android_asset/";
	}

	/**
	 * Keeping the store name and keys as constants means every reader and writer uses the same
	 * string. Changing one loses access to values already saved under the old string.
	 */
	public static class StoragePrefs {
		public static final String SP_NAME = "Vita";
		public static final String KEY_LAST_AUTO_CLEAN = "lastAutoCleanTimestamp";
		public static final String KEY_STORE_SPACE_REPORT_TIME = "store_space_report_time";
		public static final String KEY_COMP_USED_REPORT_TIME = "comp_used_report_time";
		public static final String KEY_DIR_CHANGE_CLEANED_SIZE = "dir_change_cleaned_size";
		public static final String KEY_COMP_INSERT_FLAG = "vita_version_is_comp_insert";
		public static final String KEY_LAST_GC_TIME = "last_gc_time";
	}

	/**
	 * 组件监控上报事件
	 */
	public enum SubComponentUpdateStatus {
		/**
		 * Values run from 1 to 6 in declaration order.
		 */
		START_CHECK_UPDATE(1, "start_check_update"),
		CHECK_UPDATE_RESULT(2, "check_update_result"),
		CALLBACK_COST_TIME(3, "callback_cost_time"),
		CONFIG_CHECK_UPDATE(4, "config_check_update"),
		REAL_MANUAL_REQUEST(5, "real_manual_request"),
		WAIT_DOWNLOAD_COST_TIME(6, "wait_download_cost_time");

		public final int value;
		/**
		 * This field holds the report string, for example start_check_update. It is separate from
		 * Enum.name(), which returns the constant identifier such as START_CHECK_UPDATE.
		 */
		public final String name;

		SubComponentUpdateStatus(int value, String name) {
			this.value = value;
			this.name = name;
		}
	}

	public enum ReportPatchCode {

		/**
		 * The download, decompress and decrypt steps each have start, success and failure codes.
		 * No constant uses 11, so value is not ordinal plus one after DIR_MODIFY.
		 */
		START_DOWNLOAD(1, "download_start"),
		DOWNLOAD_SUCCESS(2, "download_succ"),
		DOWNLOAD_FAILURE(3, "download_fail"),
		START_PATCH(4, "decompress_start"),
		PATCH_SUCCESS(5, "decompress_succ"),
		PATCH_FAILURE(6, "decompress_fail"),
		START_DECRYPT(7, "decrypt_start"),
		DECRYPT_FAILURE(8, "decrypt_fail"),
		DECRYPT_SUCCESS(9, "decrypt_succ"),
		DIR_MODIFY(10, "dir_modify"),
		ZIP_DIFF_START_PATCH(12,"zip_diff_start_patch"),
		FILE_SEPA_PREPARE_SUCCESS(13,"file_sepa_prepare_succ"),
		FILE_SEPA_PREPARE_FAILURE(14,"file_sepa_prepare_fail"),
		FILE_SEPA_CALLBACK_START(15,"file_sepa_callback_start"),
		FILE_SEPA_CALLBACK_SUCCESS(16,"file_sepa_callback_succ"),
		FILE_SEPA_CALLBACK_FAILURE(17,"file_sepa_callback_fail"),
		PATCH_TO_EXTRA_DIR_START(18,"patch_to_extra_dir_start"),
		PATCH_TO_EXTRA_DIR_SUCCESS(19,"patch_to_extra_dir_succ"),
		PATCH_UPGRADE_SUCCESS(20,"patch_upgrade_succ"),
		IPC_DOWNLOAD_START(21, "ipc_download_start"),
		IPC_DOWNLOAD_SUCCESS(22, "ipc_download_succ"),
		IPC_DOWNLOAD_FAIL(23, "ipc_download_fail")
		;

		public final int value;
		/**
		 * As in SubComponentUpdateStatus, this field is separate from Enum.name().
		 */
		public final String name;

		ReportPatchCode(int value, String name) {
			this.value = value;
			this.name = name;
		}
	}

	public enum ReportMoveDiffCode {
		/**
		 * 为升级时挪动的差量组件上报使用。
		 */
		MOVE_COMP_BACK_SUCCESS(1, "move_comp_back_succ"),
		MOVE_COMP_BACK_FAILURE(2, "move_comp_back_fail");

		public final int value;
		public final String name;

		/**
		 * Only two codes, 1 and 2, both used with KEY_MOVE_COMP_PATCH reporting.
		 */
		ReportMoveDiffCode(int value, String name) {
			this.value = value;
			this.name = name;
		}
	}

	/**
	 * 上报事件中使用的 key 与 value
	 */
	public static class ReportEvent {
		public static final String BIZ_TYPE = "bizType";
		public static final String KEY_BUILTIN_COMP = "builtin_comp";
		public static final String KEY_MANUAL_UPDATE = "manual_update";
		public static final String COMPONENT_NAME = "componentName";
		public static final String MIN_VERSION = "minVersion";

		public static final String COMPONENT_DOWNGRADE_WHITE_LIST = "component_downgrade_white_list";

		public static final String KEY_COMPONENT_BACKGROUND_UPDATE = "componentBackgroundUpdate";
		public static final String UPDATE_VERSION = "updateVersion";
		public static final String RELATIVE_PATH = "relativePath";
		public static final String KEY_EVENT_TYPE = "eventType";
		public static final String KEY_FAIL = "FAIL";
		public static final String KEY_SUCCESS = "SUCCESS";
		public static final String KEY_NO_UPDATE = "NO_UPDATE";
		public static final String PATCH_STATUS = "component_update_status";

		public static final String KEY_COMP_INFO = "compInfo";

		public static final String KEY_START_TYPE = "start";

		public static final String KEY_CANCEL_TYPE = "cancel";

		public static final String KEY_FINISH_TYPE = "finish";

		public static final String TYPE_REPORT = "type";
		public static final String TYPE_QUERY_PROPERTY = "queryProperty";
		public static final String TYPE_GET_BUILD_IN_ZIP_COMP_FILE = "getBuildinZipComponentFile";
		public static final String TYPE_GET_BUILD_IN_FLAT_COMP_FILE = "getBuildinFlatComponentFile";
		public static final String TYPE_DECOMPRESS_COMP_ON_DEMAND = "decompressCompOnDemand";
		public static final String TYPE_GET_COMP_PROPERTY = "getComponentProperty";
		public static final String TYPE_FLAT = "flat";
		public static final String TYPE_LOAD_BACKUP_FLAT_RESOURCE = "loadResource";

		public static final String KEY_DELETABLE_MANUAL_COMPONENTS = "deletableManualComponents";
		public static final String KEY_AUTO_CLEAN_REPORT = "autoClean";

		public static final String KEY_TOTAL_COMP_SIZE = "total";
		public static final String KEY_SUB_TOTAL_COMP_SIZE = "subTotal";
		public static final String KEY_SIZE = "size";
		public static final String KEY_INDEX_SIZE = "indexSize";
		public static final String KEY_INDEX_LOAD_TIME = "indexLoadTime";
		public static final String KEY_INDEX_SIZE_AND_LOAD_TIME = "indexSizeAndLoadTime";
		public static final String KEY_PREFIX_MATCH_SUM = "prefixMatchSum";
		public static final String KEY_PREFIX_MATCH_ITEM = "prefixMatchItem";

		public static final String KEY_DELETE_COMP_BY_SERVER = "deleteCompByServer";
		public static final String KEY_DELETE_COMP_BY_DIR_CHANGE = "deleteCompByDirChange";
		public static final String KEY_DELETE_COMP_BY_BIZ = "deleteCompByBiz";
		public static final String KEY_DELETE_COMP_BY_OFFLINE = "deleteCompOffline";
		public static final String VALUE_MCM_GROUP_SIZE = "mcm_group_size";
        public static final String COMP_URL = "url";
        public static final String COST_TIME = "costTime";
        public static final String COMP_ERROR = "error";
        public static final String COMP_IS_DIFF = "isDiff";
        public static final String COMP_IS_VALID = "isValid";
        /**
         * Distinct from COMP_ERROR, which is the plain string error, so the two produce different
         * report keys.
         */
        public static final String ERROR = "error_msg";
        public static final String FILE_PATH = "fileUrl";
        public static final String VALUE_FILE_DUPLICATE = "fileDuplicate";
        public static final String VALUE_COMPID_SIZE = "compid_size";

        public static final String MIN_COMP_VERSION = "min_comp_version";

        /**
         * 为升级时挪动的差量组件上报使用。
         */
        public static final String KEY_MOVE_COMP_PATCH = "move_comp_patch";
        public static final String BUILD_IN_TYPE = "buildinType";
        public static final String BACKUP_COMPONENT_DECOMPRESS = "backup_component_decompress";
        public static final String LOCAL_VERSION = "localVersion";
        public static final String KEY_MD5_CHECKER = "md5checker";

        public static final String KEY_VALID_RATE = "validRate";
       public static final String KEY_RELATIVE_ACCESS_RATE = "relativeAccessRate";
        public static final String KEY_VISITED_RESOURCE_COUNT = "useCount";
        public static final String VALUE_USE_RATIO = "usedRate";
        public static final String VALUE_COMPONENT_DISK_SIZE = "component_disk_size";

        public static final String KEY_DELETE_COMP = "deleteComp";
        public static final String VALUE_COMP_INDEX = "comp_index";
        public static final String COMP_VERSION = "version";
        public static final String KEY_EMPTY_DIR_SIZE = "emptyDirSize";
        public static final String KEY_INC_DIR_SIZE = "incDirSize";
        public static final String KEY_DIRNAME = "dirName";
        public static final String KEY_FILE_PATH = "filePath";
        public static final String KEY_INVALID_PATH = "invalidPath";
        public static final String KEY_IS_USED = "isUsed";
        public static final String KEY_NO_VISIT_MANUAL_COMP = "noVisitManualComp";

        /**
         * Same string as COST_TIME, so the two produce the same report key.
         */
        public static final String KEY_COST_TIME = "costTime";
        public static final String KEY_COMMON_EXP = "common_exp";
        public static final String KEY_CACHE = "cache";
        public static final String KEY_COMP_USED = "compUsed";

		// 新的组件占用空间上报标准
		public static final String VALUE_COMPONENT_DISK_SIZE_V2 = "comp_disk_size_v2";

		public static final String KEY_DAILY_USAGE_REPORT = "dailyUsageReport";
		public static final String KEY_DAYS = "days";
		public static final String KEY_RESULT = "result";
		public static final String KEY_AMOUNT = "amount";
        public static final String KEY_QUERY_COMP_ID = "queryCompId";
        public static final String KEY_COMP_ID = "compId";
        public static final String KEY_FILE_SEP_PATCH = "file_sep_patch";

        public static final String SUB_COMPONENT_UPDATE = "sub_component_update";
        public static final String KEY_PAGE_SN = "pageSn";
        public static final String KEY_FIRST_HIT = "firstHit";

		/**
		 * The constant fixes only the key string, not the type of the value reported under it.
		 */
		public static final String KEY_IS_FIRE = "isFire";

	}

}
