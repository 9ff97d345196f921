/*
 * Typed static getters and setters over the "appinfo" MMKV store, which is opened on first use and
 * cached. Some keys are suffixed with the current uid (mall gray, unread count, express name), so
 * changing the uid through setUid switches which stored values those accessors see. saveUserInfo
 * maps a UserInfoResponse onto several flags through Safe.Optional2 chains, and each chain's
 * orElse value is what gets stored when it produces nothing. Read defaults differ per key and do
 * not always match what saveUserInfo writes for missing data.
 */
package com.valdanor.foundation.basekit.storage;

import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;

public class UserPrefs {
    private static MmkvSharedPreferences prefs;

    /**
     * 用户uid名称.
     */
    private static final String KEY_UID = "uid";

    /**
     * 用户的访问令牌名称.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";

    /**
     * 用户姓名.
     */
    private static final String KEY_USER_NAME = "user_name";

    /**
     * 用户电话.
     */
    private static final String KEY_USER_PHONE = "user_phone";

    /**
     * 会话密钥.
     */
    private static final String KEY_SESSION_KEY = "session_key";

    /**
     * 是否商城灰度名称.
     */
    private static final String KEY_MALL_GRAY = "mall_gray";

    /**
     * 默认打印格式.
     */
    private static final String KEY_DEFAULT_PRINT = "default_print";

    /**
     * 是否加入组织.
     */
    private static final String KEY_JOIN_ORG_FLAG = "join_org_flag";

    /**
     * 个人认证状态标示.
     */
    private static final String KEY_PERSON_IDENTITY_FLAG = "person_identity_flag";

    /**
     * 站点邀请标记.
     */
    private static final String KEY_SITE_INVITE_FLAG = "site_invite_flag";

    /**
     * 接单通知.
     */
    private static final String KEY_ORDER_NOTICE = "order_notice";

    /**
     * 未读消息数
     */
    private static final String MESSAGE_UNREAD_COUNT = "message_unread_count";

    /**
     * 个人认证标记
     */
    private static final String KEY_PERSON_AUTH_FLAG = "person_auth_flag";

    /**
     * 主账号标记
     */
    private static final String KEY_MAIN_ACCOUNT_FLAG = "main_account_flag";

    /**
     * 当前连接的打印机名称
     */
    private static final String CONNECT_PRINTER_NAME = "connect_printer_name";

    /**
     * 上一次上报的冷启包版本号
     */
    private static final String KEY_LAST_COLD_START_REPORT_VERSION = "last_cold_start_report_version";

    /**
     * 上一次上报的时间
     */
    private static final String KEY_LAST_REPORT_STO = "last_report_sto";

    /**
     * 个人后台是否打开
     */
    private static final String KEY_PERSON_STATION_OPEN_FLAG = "person_station_open_flag";

    /**
     * 个人站点是否显示
     */
    private static final String KEY_PERSON_STATION_SHOW_FLAG = "person_station_show_flag";
    /**
     * 是否开启站点电子面单功能
     */
    private static final String KEY_PERSON_STATION_WAYBILL_OPEN_FLAG = "person_station_waybill_open_flag";
    /**
     * 默认是否显示支持自提开关
     */
    private static final String KEY_SHOW_SUPPORT_PICK = "show_support_pick";

    /**
     * 是否显示楼栋聚合页
     */
    private static final String KEY_SHOW_BUILDING_AGG = "show_building_agg";

    /**
     * 个人后台用户的下线地址.
     */
    private static final String KEY_PERSON_LOGOUT_URL = "person_logout_url";

    /**
     * 快递公司名称.
     */
    private static final String KEY_EXPRESS_NAME = "express_name";


    /**
     * Public, so other code can use the same store directly; after the first call the same cached
     * instance is returned.
     */
    public static MmkvSharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = MmkvFactory.open("appinfo", true);
        }
        return prefs;
    }

    public static void setUid(String uid) {
        getPrefs().putString(KEY_UID, uid);
    }

    public static void setAccessToken(String accessToken) {
        getPrefs().putString(KEY_ACCESS_TOKEN, accessToken);
    }

    public static String getUid() {
        return getPrefs().getString(KEY_UID, "");
    }

    public static String getAccessToken() {
        return getPrefs().getString(KEY_ACCESS_TOKEN, "");
    }

    public static String getUserName() {
        return getPrefs().getString(KEY_USER_NAME, "");
    }

    public static void setUserName(String name) {
        getPrefs().putString(KEY_USER_NAME, name);
    }

    public static String getUserPhone() {
        return getPrefs().getString(KEY_USER_PHONE, "");
    }

    public static void setUserPhone(String phone) {
        getPrefs().putString(KEY_USER_PHONE, phone);
    }

    public static void setSessionKey(String sessionKey) {
        getPrefs().putString(KEY_SESSION_KEY, sessionKey);
    }

    public static void setMallGray(boolean isMallGray) {
        // Per-user key with an underscore separator, e.g. uid "42" gives "mall_gray_42"; with no
        // uid saved, it is "mall_gray_".
        getPrefs().putBoolean(KEY_MALL_GRAY + "_" + getUid(), isMallGray);
    }

    public static boolean isMallGray() {
        return getPrefs().getBoolean(KEY_MALL_GRAY + "_" + getUid(), false);
    }

    public static void setDefaultPrint(String defaultPrint) {
        getPrefs().putString(KEY_DEFAULT_PRINT, defaultPrint);
    }

    public static String getDefaultPrint() {
        return getPrefs().getString(KEY_DEFAULT_PRINT, "");
    }

    /**
     * Reads false until saveUserInfo or setJoinOrgFlag writes it.
     */
    public static boolean isJoinOrgFlag() {
        return getPrefs().getBoolean(KEY_JOIN_ORG_FLAG, false);
    }

    /**
     * 个人认证状态.
     */
    public static int getPersonIdentityFlag() {
        // Returns 0 when never saved; saveUserInfo stores the raw integer here, not a boolean.
        return getPrefs().getInt(KEY_PERSON_IDENTITY_FLAG, 0);
    }

    public static void setPersonIdentityFlag(int authFlag) {
        getPrefs().putInt(KEY_PERSON_IDENTITY_FLAG, authFlag);
    }

    public static boolean isSiteInvite() {
        return getPrefs().getBoolean(KEY_SITE_INVITE_FLAG, false);
    }

    public static void setPersonAuthFlag(boolean hasInvoiceRefund) {
        getPrefs().putBoolean(KEY_PERSON_AUTH_FLAG, hasInvoiceRefund);
    }

    public static boolean isMainAccount() {
        return getPrefs().getBoolean(KEY_MAIN_ACCOUNT_FLAG, false);
    }

    public static void setMainAccount(boolean isMain) {
        getPrefs().putBoolean(KEY_MAIN_ACCOUNT_FLAG, isMain);
    }

    public static void setJoinOrgFlag(boolean isJoin) {
        getPrefs().putBoolean(KEY_JOIN_ORG_FLAG, isJoin);
    }

    public static void setSiteInvite(boolean isInvite) {
        getPrefs().putBoolean(KEY_SITE_INVITE_FLAG, isInvite);
    }

    public static boolean isOrderNotice() {
        // Defaults to true, so order notices count as on until explicitly turned off.
        return getPrefs().getBoolean(KEY_ORDER_NOTICE, true);
    }

    public static void setOrderNotice(boolean orderNotice) {
        getPrefs().putBoolean(KEY_ORDER_NOTICE, orderNotice);
    }

    public static void setMessageUnreadCount(int count) {
        // No separator: uid "42" gives "message_unread_count42"; the getter must build the same
        // key to read it back.
        getPrefs().putInt(MESSAGE_UNREAD_COUNT + getUid(), count);
    }

    public static void setConnectPrinterName(String printerName) {
        getPrefs().putString(CONNECT_PRINTER_NAME, printerName);
    }

    public static String getConnectPrinterName() {
        return getPrefs().getString(CONNECT_PRINTER_NAME, "");
    }

    public static int getMessageUnreadCount() {
        return getPrefs().getInt(MESSAGE_UNREAD_COUNT +getUid(), 0);
    }

    /**
     * 更新到用户信息.
     *
     */
    public static void saveUserInfo(UserInfoResponse userInfoResponse){

        // The response → data → bizInfo chain is shared by the next four flags, so a missing
        // bizInfo makes all four fall back to 0 and be stored as false.
        Safe.Optional2<UserInfoResponse.BizInfo> roleFlags = Safe.Optional2.of(userInfoResponse)
                .map(UserPrefs::getCountersData)
                .map(UserPrefs::getCounters);

        Safe.Optional2<Integer> personAuthFlag = roleFlags
                .map(UserPrefs::getPendingCount);
        // Only the value 1 becomes true; 0, 2 or a missing value store false.
        UserPrefs.setPersonAuthFlag(NullUnboxGuard.unboxInt(personAuthFlag.orElse(0)) == 1);

        Safe.Optional2<Integer> joinOrgFlag = roleFlags
                .map(UserPrefs::getShippingCount);
        UserPrefs.setJoinOrgFlag(NullUnboxGuard.unboxInt(joinOrgFlag.orElse(0)) == 1);

        Safe.Optional2<Integer> mainAccountFlag = roleFlags
                .map(UserPrefs::getMainAccountFlag);
        UserPrefs.setMainAccount(NullUnboxGuard.unboxInt(mainAccountFlag.orElse(0)) == 1);

        final Safe.Optional2<Integer> siteInviteFlag = roleFlags
                .map(UserPrefs::getRefundCount);
        UserPrefs.setSiteInvite(NullUnboxGuard.unboxInt(siteInviteFlag.orElse(0)) == 1);

        Safe.Optional2<Integer> personIdentifyFlag = Safe.Optional2.of(userInfoResponse)
                .map(UserPrefs::getOrderData)
                .map(UserPrefs::getFlags)
                .map(UserPrefs::getWaitCount);

        // Stored as is, so any integer from the response survives; a missing path stores 0.
        UserPrefs.setPersonIdentityFlag(NullUnboxGuard.unboxInt(personIdentifyFlag.orElse(0)));

        // A missing path stores true, matching the default isStationOpen reads.
        boolean personStationOpen = NullUnboxGuard.unboxBoolean(Safe.Optional2.of(userInfoResponse)
                .map(UserPrefs::getFlagsData)
                .map(UserPrefs::getFlagsAlt)
                .map(UserPrefs::getFlagB)
                .orElse(true));

        UserPrefs.setStationOpen(personStationOpen);

        // A missing path gives 1, which setStationWaybillOpen turns into true, even though
        // isStationWaybillOpen reads false when nothing was ever saved.
        int circulateActionOpen = NullUnboxGuard.unboxInt(Safe.Optional2.of(userInfoResponse)
                .map(UserPrefs::getStatusData)
                .map(UserPrefs::getStatsData)
                .map(UserPrefs::getTotalCount)
                .orElse(1));
        UserPrefs.setStationWaybillOpen(circulateActionOpen);

        // A missing path stores false, while isStationShow reads true when the key was never
        // saved.
        boolean stationShow = NullUnboxGuard.unboxBoolean(Safe.Optional2.of(userInfoResponse)
                .map(UserPrefs::getStationData)
                .map(UserPrefs::getStatusFlags)
                .map(UserPrefs::getFlagC)
                .orElse(false));

        UserPrefs.setStationShow(stationShow);

        String personLogoutUrl = Safe.Optional2.of(userInfoResponse)
                .map(UserPrefs::getPrintData)
                .map(UserPrefs::getShopName)
                .orElse("");
        UserPrefs.setPersonLogoutUrl(personLogoutUrl);


        // The express name goes under a uid-suffixed key, so the uid must already be saved for
        // this to land under the right user.
        String express = Safe.Optional2.of(userInfoResponse)
                .map(UserPrefs::getUserInfoData)
                .map(UserPrefs::getAddressInfo)
                .map(UserPrefs::getAddress)
                .orElse("");
        UserPrefs.setExpressName(express);
    }

    /**
     * The private helpers below only serve as method references for saveUserInfo's chains; each
     * dereferences its argument directly.
     */
    private static UserInfoResponse.BizInfo getCounters(UserInfoResponse.UserInfoData userInfoData) {
        return userInfoData.bizInfo;
    }

    private static UserInfoResponse.UserInfoData getCountersData(UserInfoResponse userInfoResponse) {
        return userInfoResponse.data;
    }

    /**
     * Feeds the person-auth flag in saveUserInfo.
     */
    private static Integer getPendingCount(UserInfoResponse.BizInfo bizInfo) {
        return bizInfo.personAuthFlag;
    }

    /**
     * Feeds the join-org flag in saveUserInfo.
     */
    private static Integer getShippingCount(UserInfoResponse.BizInfo bizInfo) {
        return bizInfo.joinOrgFlag;
    }

    /**
     * Feeds the main-account flag in saveUserInfo.
     */
    private static Integer getMainAccountFlag(UserInfoResponse.BizInfo bizInfo) {
        return bizInfo.mainAccountFlag;
    }

    /**
     * Feeds the site-invite flag in saveUserInfo.
     */
    private static Integer getRefundCount(UserInfoResponse.BizInfo bizInfo) {
        return bizInfo.siteInviteFlag;
    }

    /**
     * Feeds the person-identity flag in saveUserInfo.
     */
    private static Integer getWaitCount(UserInfoResponse.PostInfo postInfo) {
        return postInfo.postFlag;
    }

    private static UserInfoResponse.PostInfo getFlags(UserInfoResponse.UserInfoData userInfoData) {
        return userInfoData.postInfo;
    }


    private static UserInfoResponse.UserInfoData getOrderData(UserInfoResponse userInfoResponse) {
        return userInfoResponse.data;
    }

    /**
     * Feeds the station-open flag in saveUserInfo.
     */
    private static Boolean getFlagB(UserInfoResponse.PostInfo postInfo) {
        return postInfo.openFlag;
    }

    private static UserInfoResponse.PostInfo getFlagsAlt(UserInfoResponse.UserInfoData userInfoData) {
        return userInfoData.postInfo;
    }

    private static UserInfoResponse.UserInfoData getFlagsData(UserInfoResponse userInfoResponse) {
        return userInfoResponse.data;
    }

    /**
     * Feeds the station waybill flag in saveUserInfo.
     */
    private static Integer getTotalCount(UserInfoResponse.BizInfo bizInfo) {
        return bizInfo.waybillOpenFlag;
    }

    private static UserInfoResponse.BizInfo getStatsData(UserInfoResponse.UserInfoData userInfoData) {
        return userInfoData.bizInfo;
    }

    private static UserInfoResponse.UserInfoData getStatusData(UserInfoResponse userInfoResponse) {
        return userInfoResponse.data;
    }

    /**
     * Feeds the station-show flag in saveUserInfo.
     */
    private static Boolean getFlagC(UserInfoResponse.PostInfo postInfo) {
        return postInfo.showFlag;
    }

    private static UserInfoResponse.PostInfo getStatusFlags(UserInfoResponse.UserInfoData userInfoData) {
        return userInfoData.postInfo;
    }

    private static UserInfoResponse.UserInfoData getStationData(UserInfoResponse userInfoResponse) {
        return userInfoResponse.data;
    }

    /**
     * Feeds the person logout URL in saveUserInfo.
     */
    private static String getShopName(UserInfoResponse.UserInfoData userInfoData) {
        return userInfoData.logoutUrl;
    }

    private static UserInfoResponse.UserInfoData getPrintData(UserInfoResponse userInfoResponse) {
        return userInfoResponse.data;
    }

    private static UserInfoResponse.CompanyInfo getAddressInfo(UserInfoResponse.UserInfoData userInfoData) {
        return userInfoData.companyInfo;
    }

    /**
     * Feeds the express name in saveUserInfo.
     */
    private static String getAddress(UserInfoResponse.CompanyInfo userInfoData) {
        return userInfoData.expressName;
    }

    private static UserInfoResponse.UserInfoData getUserInfoData(UserInfoResponse userInfoResponse) {
        return userInfoResponse.data;
    }

    private static void setStationOpen(boolean open) {
        getPrefs().putBoolean(KEY_PERSON_STATION_OPEN_FLAG, open);
    }

    /**
     * Reads true when the key was never saved, as saveUserInfo stores a missing flag as open.
     */
    public static boolean isStationOpen() {
        return getPrefs().getBoolean(KEY_PERSON_STATION_OPEN_FLAG, true);
    }

    public static boolean isStationShow() {
        // Reads true until saveUserInfo writes a value.
        return getPrefs().getBoolean(KEY_PERSON_STATION_SHOW_FLAG, true);
    }

    private static void setStationShow(boolean show) {
        getPrefs().putBoolean(KEY_PERSON_STATION_SHOW_FLAG, show);
    }

    public static void setStationWaybillOpen(int open) {
        // Only 1 maps to true; any other integer stores false.
        getPrefs().putBoolean(KEY_PERSON_STATION_WAYBILL_OPEN_FLAG, open == 1);
    }

    public static boolean isStationWaybillOpen() {
        // Reads false when never saved.
        return getPrefs().getBoolean(KEY_PERSON_STATION_WAYBILL_OPEN_FLAG, false);
    }


    public static boolean isShowSupportPick() {
        // Defaults to true when never saved.
        return getPrefs().getBoolean(KEY_SHOW_SUPPORT_PICK, true);
    }

    public static void setShowSupportPick(boolean showSupportPick) {
        getPrefs().putBoolean(KEY_SHOW_SUPPORT_PICK, showSupportPick);
    }

    public static void setShowBuildingAgg(boolean showBuildingAgg) {
        getPrefs().putBoolean(KEY_SHOW_BUILDING_AGG, showBuildingAgg);
    }

    public static boolean isShowBuildingAgg() {
        // Defaults to true when never saved.
        return getPrefs().getBoolean(KEY_SHOW_BUILDING_AGG, true);
    }

    public static void setPersonLogoutUrl(String url) {
        getPrefs().putString(KEY_PERSON_LOGOUT_URL, url);
    }

    public static String getPersonLogoutUrl() {
        // Unlike the other string getters, this call passes no default value.
        return getPrefs().getRawString(KEY_PERSON_LOGOUT_URL);
    }

    public static String getExpressName() {
        // uid is concatenated with no separator, e.g. uid "42" gives "express_name42".
        return getPrefs().getString(KEY_EXPRESS_NAME + getUid(), "");
    }

    public static void setExpressName(String expressName) {
        getPrefs().putString(KEY_EXPRESS_NAME + getUid(), expressName);
    }

    public static void setLastColdStartReportVersion(String version) {
        // Written by ColdStartReporter's validity check whenever the version code differs from the
        // stored one.
        getPrefs().putString(KEY_LAST_COLD_START_REPORT_VERSION, version);
    }

    public static String getLastColdStartReportVersion() {
        // An empty string means no cold-start report version was stored yet, so the next check
        // sees a version change.
        return getPrefs().getString(KEY_LAST_COLD_START_REPORT_VERSION, "");
    }

    public static void setLastReportTime(long reportTime) {
        getPrefs().putLong(KEY_LAST_REPORT_STO, reportTime);
    }

    public static long getLastReportTime() {
        // Returns 0 when no time has been stored.
        return getPrefs().getLong(KEY_LAST_REPORT_STO, 0L);
    }

    public static void putFlag(String key, boolean value){
        // Caller-chosen keys share this store with the named constants above, so a matching key
        // overwrites one of them; unset keys read false.
        UserPrefs.getPrefs().putBoolean(key, value);
    }
    public static boolean getFlag(String key){
        return UserPrefs.getPrefs().getBoolean(key, false);
    }
}
