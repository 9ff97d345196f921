/*
 * Reads and writes the signed-in user's details in UserPrefs and keeps no state of its own, so any
 * number of instances see the same data. Getters map onto stored keys, several of them under more
 * than one name. Setters turn null into an empty string before storing. Login state comes from the
 * stored access token: setLoginInfo or setTokens make it non-empty, and logout empties it.
 */
package com.valdanor.foundation.basekit.config;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.storage.UserPrefs;

public class UserInfoManager implements UserInfoProvider {

    @Override
    public String getAuthToken()
    {
        // Returns the stored uid, the same value as getUid.
        return UserPrefs.getUid();
    }

    public String getAccessToken()
    {
        return UserPrefs.getAccessToken();
    }

    public String getUserNickname()
    {
        return UserPrefs.getUserName();
    }

    public String getUserAvatar()
    {
        // Returns the value stored as the user phone, the same as getMobile.
        return UserPrefs.getUserPhone();
    }

    /**
     * 判断是否为已验证用户
     * 
     * @return 是否已验证
     */
    public boolean isVerifiedUser() {
        // Reads the same stored mall-gray flag as isMallAccount.
        return UserPrefs.isMallGray();
    }

    /**
     * 判断是否已登录
     * 
     * @return 是否已登录
     */
    public boolean isLoggedIn() {
        return hasAccessToken();
    }

    public boolean isLogin() {
        return isLoggedIn();
    }

    /**
     * Read from biz_info.main_account_flag of the saved user info; false until it has been saved.
     */
    public boolean isMainAccount() {
        return UserPrefs.isMainAccount();
    }

    /**
     * The main account is the station's supervisor: both report personnel_role "0".
     */
    public boolean isSupervisor() {
        return isMainAccount();
    }

    public boolean isPostFlag() {
        // True only when the stored identity flag is exactly 1; any other value, 0 included, gives
        // false.
        return UserPrefs.getPersonIdentityFlag() == 1;
    }

    public String getUid() {
        return UserPrefs.getUid();
    }

    public String getUserId() {
        return getUid();
    }

    public String getAccountId() {
        return getUid();
    }

    public String getToken() {
        return getAccessToken();
    }

    public String getSubPassId() {
        // Returns the access token, the same as getToken and getAccessToken.
        return getAccessToken();
    }

    public String getUserName() {
        return UserPrefs.getUserName();
    }

    public String getRealName() {
        return getUserName();
    }

    public String getMobile() {
        return UserPrefs.getUserPhone();
    }

    public boolean isMallAccount() {
        return UserPrefs.isMallGray();
    }

    public boolean isStationOfferEnabled() {
        return UserPrefs.isStationOpen();
    }

    public void setMallGray(boolean gray) {
        UserPrefs.setMallGray(gray);
    }

    public void setLoginInfo(String token, String uid) {
        // Stores the uid first and then the token; a null for either is stored as an empty string.
        setUserId(uid);
        setAccessToken(token);
    }

    public void setEmployeeInfo(String empName, String mobile) {
        setUserName(empName);
        // A null mobile is stored as an empty string rather than passed on.
        UserPrefs.setUserPhone(mobile != null ? mobile : "");
    }

    /**
     * 设置用户ID
     * 
     * @param uid 用户ID
     */
    private void setUserId(String uid) {
        UserPrefs.setUid(uid != null ? uid : "");
    }

    /**
     * 设置用户名称
     * 
     * @param userName 用户名称
     */
    private void setUserName(String userName) {
        UserPrefs.setUserName(userName != null ? userName : "");
    }

    /**
     * 设置访问令牌
     * 
     * @param token 访问令牌
     */
    private void setAccessToken(String token) {
        UserPrefs.setAccessToken(token != null ? token : "");
    }

    /**
     * 设置会话密钥
     * 
     * @param sessionKey 会话密钥
     */
    private void setSessionKey(String sessionKey) {
        UserPrefs.setSessionKey(sessionKey != null ? sessionKey : "");
    }

    /**
     * 设置用户ID和用户名
     * 
     * @param uid 用户ID
     */
    public void setUserInfo(String uid, String userName) {
        // Logs the raw values before the setters replace nulls, so a logout shows here as null,
        // null.
        PLog.i("Pdd.PDDUser", "setUserInfo: %s, %s", uid, userName);
        setUserName(userName);
        setUserId(uid);
    }

    /**
     * 设置访问令牌和会话密钥
     * 
     * @param accessToken 访问令牌
     * @param sessionKey  会话密钥
     */
    public synchronized void setTokens(String accessToken, String sessionKey) {
        setAccessToken(accessToken);
        // Synchronized on this instance, so two setTokens calls on the same object can't
        // interleave their token and session-key writes.
        setSessionKey(sessionKey);
    }

    /**
     * 设置是否记住登录状态
     * 
     * @param remember 是否记住
     */
    public void setRememberLogin(boolean remember) {
        UserPrefs.putFlag("remember_login", remember);
    }

    /**
     * 检查是否有有效的访问令牌
     * 
     * @return 是否有有效的令牌
     */
    public boolean hasAccessToken() {
        String uid = getAccessToken();
        // Any non-empty token counts and the value is not checked further; for example, a single
        // space gives true.
        return !TextUtils.isEmpty(uid);
    }

    /**
     * 清除用户信息
     */
    public void logout() {
        // Passes null for the values, which stores empty strings.
        setUserInfo(null,null);
        // Emptying the access token is what makes hasAccessToken, and so isLoggedIn and isLogin,
        // return false after logout.
        setAccessToken(null);
    }
}
