/*
 * Holds the install channel and the account manager in one process-wide object, created lazily
 * behind double-checked locking on a volatile field. The channel comes from Foundation's app tools
 * on first use and is then cached. The account manager is whatever setAccountManager last stored,
 * and getAppId reads straight from SecurePrefs.
 */
package com.valdanor.foundation.basekit.config;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.storage.SecurePrefs;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;

public class AppContext {
    private static volatile AppContext instance;
    private UserInfoManager accountManager;
    private String channel;

    private AppContext() {

    }

    public static AppContext getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new AppContext();
                }
            }
        }
        return instance;
    }

    public String getChannel() {
        if (channel != null) {
            return channel;
        }
        // Cached so that later calls skip the lookup; resolveChannel never returns null or empty,
        // so once this field is filled it stays set.
        channel = resolveChannel();
        return channel;
    }

    public UserInfoManager getAccountManager() {
        // With none set, each call returns a new, uncached UserInfoManager; it keeps no fields and
        // reads UserPrefs, so it sees the same data.
        return accountManager != null ? accountManager : new UserInfoManager();
    }

    public String getAppId()
    {
        return SecurePrefs.getPddId();
    }
    
    public void setAccountManager(UserInfoManager accountManager) {
        this.accountManager = accountManager;
    }

    private String resolveChannel() {
        String ch = null;
        Valuable<String> channelValuable = Foundation.instance().appTools().channelV2();
        if (channelValuable != null) {
            ch = channelValuable.get();
            Logger2.log("PddApp", "getChannel " + ch);
        } else {
            Logger2.log("PddApp", "get foundation appTools channelV2 fail");
        }
        // A null Valuable, a null get() result and an empty string all fall back to "gw".
        if (TextUtils.isEmpty(ch)) {
            ch = "gw";
        }
        return ch;
    }
}
