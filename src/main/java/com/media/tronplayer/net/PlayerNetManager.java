/*
 * Singleton that holds network state for the player, shared across threads through atomics and a
 * concurrent map. It counts IPv6 errors to toggle an IPv6 forbid flag, tracks HTTP 302 replies per
 * host and overall to decide when video URLs switch to https, and records a hijacked-network flag.
 * The listener registered in getInstance resets all of that state on each network change and
 * pushes the new network state to native code. It also builds the User-Agent, resolves an optional
 * proxy address, and wraps native calls so they only run once TronMediaPlayer reports its library
 * loaded. Config values are read once, when the instance is built.
 */
package com.media.tronplayer.net;

import android.content.Context;
import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.VideoUrlUtils;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.a_2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.aa;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.af;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.f;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.p;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.x;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.y;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.z;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerNetManager {

    private static final String TAG = "PlayerNetManager";
    private static volatile PlayerNetManager sInstance;
    private final AtomicInteger mIPV6ErrorCount = new AtomicInteger(0);
    private final AtomicBoolean mIsForbidIPV6 = new AtomicBoolean(false);
    /**
     * Error threshold for IPv6, default 3; a value of 0 or less forbids IPv6 on the first counted
     * error.
     */
    private final int mMaxIPV6ErrorCount = aa.a().a(f.a().b("player_base.max_ipv6_error", "3"), 3);
    /**
     * Comma-separated error codes that count as IPv6 failures; when empty, defaultIpv6NetError
     * decides instead.
     */
    private final String mIPV6DowngradeErrorCode = f.a().b("player_base.ipv6_downgrade_error_code", "");
    private final boolean mIsUseProxy = a_2.a().a("av_foundation.player_debugview", false);
    private String mProxyAddr;
    /**
     * Once the global 302 counter reaches this value (default 1), every URL is treated as
     * 302-hijacked.
     */
    private final int mMaxVideo302EtagErrCnt = aa.a().a(f.a().a("player_net.video_302_etag_err_cnt", "1"), 1);
    private final int mMaxVideoHost302Cnt = aa.a().a(f.a().a("player_net.video_302_host_cnt", "3"), 3);
    /**
     * Matched by substring against the native QoS level in isRtcSupport.
     */
    private final String mRtcNetFitBlackLevelConfig = f.a().b("player_base.rtc_fit_net_level", "3,4");
    private final String mFreeFlowCfg = f.a().b("player_base.free_flow_param", "isFreeFlow");

    private AtomicInteger mVideo302Hijacked = new AtomicInteger();
    /**
     * Host to number of white-listed 302 errors seen on the current network.
     */
    private ConcurrentHashMap<String, Integer> mVideo302HostMap = new ConcurrentHashMap<String, Integer>();

    public boolean isCurrentNetworkisHijacked() {
        return  mCurrentNetworkisHijacked.get();
    }

    /**
     * True for every URL once the global counter hits its limit; otherwise, with the AB flag on,
     * true only for hosts already in the 302 map. A malformed URL gives false.
     */
    public boolean isVideo302Hijacked(String url) {
        if (mVideo302Hijacked.get() >= mMaxVideo302EtagErrCnt) {
            return true;
        }
        if (InnerPlayerGreyUtil.isABWithMemCache("ab_player_302_host_https_6190", false) && !TextUtils.isEmpty(url)) {
            try {
                URL httpUrl = new URL(url);
                String host = httpUrl.getHost();
                if (mVideo302HostMap.containsKey(host)) {
                    return true;
                }
            } catch (MalformedURLException e) {
                x.a().c(TAG, "exception:" + Log.getStackTraceString(e));
            }
        }
        return false;
    }

    public boolean enableHttpsReplace() {
        return InnerPlayerGreyUtil.isAB("ab_player_https_replace_5810", false) || PlayerNetManager.getInstance().isCurrentNetworkisHijacked();
    }

    public String checkChangeProtocol(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (enableHttpsReplace()) {
                return VideoUrlUtils.getHttpsUrl(url);
            } else {
                if (isVideo302Hijacked(url)) {
                    if (url.contains("video")) { //video 走https
                        url = VideoUrlUtils.getHttpsUrl(url);
                    }
                }
            }
        }
        return url;
    }

    /**
     * Substring match against each comma-separated token; the default config has the single token
     * "isFreeFlow".
     */
    public boolean isFreeFlowUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            String[] split = mFreeFlowCfg.split(",");
            for (String of : split) {
                if (url.contains(of)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateNetChanged() {
        boolean ipV6Stack = supportIPV6Stack();
        updateNativeNetChanged(z.a().a((Context) null), ipV6Stack, z.a().b(), z.a().b(null));
    }

    /**
     * Clears hijack, 302 and IPv6 state before sending the fresh network state to native code, so
     * counts never carry over from the previous network.
     */
    private final p.a_2 mNetWorkChangeListener = new p.a_2() {
        @Override
        public void onNetworkChanged() {
            mVideo302Hijacked.set(0);
            mVideo302HostMap.clear();
            mCurrentNetworkisHijacked.set(false);
            clearIPV6ErrorCount();
            updateNetChanged();
        }
    };
    private AtomicBoolean mCurrentNetworkisHijacked = new AtomicBoolean(false);
    /**
     * Gives e.g. "phh_plat/0 aapv/<version> "; getUserAgent appends "net/<type> " for the current
     * network type on each call.
     */
    private final String mBaseUA = getKVFormat("phh_plat", "0") + getKVFormat("aapv", a_2.a().d());
    private boolean mUseNetRtc = InnerPlayerGreyUtil.isABWithMemCache("ab_player_net_rtc_6690", false);
    private PlayerNetManager() {
        checkProxyAddr();
    }

    /**
     * Double-checked locking on the volatile field; the change listener is registered once, in the
     * same locked block that creates the instance.
     */
    public static PlayerNetManager getInstance() {
        if (sInstance == null) {
            synchronized (PlayerNetManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayerNetManager();
                    z.a().a(sInstance.mNetWorkChangeListener);
                }
            }
        }
        return sInstance;
    }

    /**
     * An error is counted toward IPv6 only while PlayerDNSProxy reports IPv6 enabled. In that case
     * a matching code never reaches the -91008 check. -91008 marks the network hijacked, which
     * turns on https replacement for all URLs.
     */
    public void handleError(int error) {
        if (PlayerDNSProxy.isEnableIPV6() && isIpv6NetError(error)) {
            addIPV6ErrorCount();
        } else if (error == -91008) {
            mCurrentNetworkisHijacked.set(true);
        }
    }

    /**
     * Counts every 302 for these two errors toward the global limit, regardless of host.
     */
    public void handleErrWithSpecCase(int err, int httpCode) {
        if (err == -91005 || err == -909194488) {
            if (httpCode == 302) {
                              mVideo302Hijacked.addAndGet(1);
            }
        }
    }

    /**
     * Only white-listed hosts are tracked. If the URL does not parse, the whole URL string is used
     * as the map key. With the default limit of 3, a 302 from a fourth distinct host makes the map
     * size 4 and bumps the global counter, and so does every later 302 while the map stays that
     * large.
     */
    public void handleErrWithSpecCase(int err, int httpCode, String url) {
        if (err == -91005 || err == -909194488) {
            if (httpCode == 302) {
                if (!PlayerDNSProxy.isHostHit(url, "hijack_302_cfg", "white_list")) {
                    return;
                }
                String host = url;
                try {
                    host = new URL(url).getHost();
                } catch (MalformedURLException e) {
                    x.a().c(TAG, "exception:" + Log.getStackTraceString(e));
                }
                Integer time = mVideo302HostMap.get(host);
                if (time == null) {
                    time = 0;
                }
                mVideo302HostMap.put(host, time + 1);
                x.a().c(TAG, "handleErrWithSpecCase " + url + " 302 time:" + (time + 1));
                if (mVideo302HostMap.size() > mMaxVideoHost302Cnt) {
                                         x.a().c(TAG, "handleErrWithSpecCase all downgrade");
                    mVideo302Hijacked.addAndGet(1);
                }
            }
        }
    }

    private boolean isIpv6NetError(int errorCode) {
        if (TextUtils.isEmpty(mIPV6DowngradeErrorCode)) {
            return defaultIpv6NetError(errorCode);
        }
        // Codes are compared as exact decimal strings, so config "-113,-20004" matches error -113
        // but not -11.
        String[] spiltECodes = TextUtils.split(mIPV6DowngradeErrorCode, ",");
        if (spiltECodes == null || spiltECodes.length == 0) {
            return defaultIpv6NetError(errorCode);
        }
        return Arrays.asList(spiltECodes).contains(String.valueOf(errorCode));
    }

    /**
     * With a maximum of 3, the fourth error raises the count to 4 and sets the forbid flag. Later
     * calls see 4 > 3 and stop incrementing, so the count stays one above the limit.
     */
    public void addIPV6ErrorCount() {
        if (mMaxIPV6ErrorCount <= 0) {
            mIsForbidIPV6.compareAndSet(false, true);
            x.a().c(TAG, "ipv6 error over limit " + mMaxIPV6ErrorCount);
        } else if (mIPV6ErrorCount.get() <= mMaxIPV6ErrorCount) {
            if (mIPV6ErrorCount.incrementAndGet() > mMaxIPV6ErrorCount) {
                mIsForbidIPV6.compareAndSet(false, true);
                x.a().c(TAG, "ipv6 error over limit " + mMaxIPV6ErrorCount);
            }
        }
        x.a().c(TAG, "[ipv6] error count:" + mIPV6ErrorCount.get() + " maxErrorCount:" + mMaxIPV6ErrorCount);
    }

    /**
     * One decrement from that capped count brings it back to the limit and clears the forbid flag;
     * the count never goes below 0.
     */
    public void decIPV6ErrCnt() {
        if (mIPV6ErrorCount.get() >= 1) {
            if (mIPV6ErrorCount.decrementAndGet() <= mMaxIPV6ErrorCount) {
                mIsForbidIPV6.compareAndSet(true, false);
            }
        }
        x.a().c(TAG, "[ipv6] revive count:" + mIPV6ErrorCount.get() + " maxErrorCount:" + mMaxIPV6ErrorCount);
    }

    public void clearIPV6ErrorCount() {
        x.a().c(TAG, "clearIPV6ErrorCount");
        mIPV6ErrorCount.getAndSet(0);
        mIsForbidIPV6.compareAndSet(true, false);
    }

    public boolean isForbidIPV6() {
        return mIsForbidIPV6.get();
    }

    /**
     * Only acts when the debug flag is on, and needs both a host and a positive port from the
     * system proxy. Synchronized with getProxyAddr because both touch mProxyAddr.
     */
    public synchronized boolean checkProxyAddr() {
        if (mIsUseProxy) {
            String host = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();
            x.a().c(TAG, "proxyAddr " + host + ":" + port);
            if (host != null && port > 0) {
                mProxyAddr = host + ":" + port;
                return true;
            } else {
                mProxyAddr = null;
            }
        }
        return false;
    }

    public synchronized String getProxyAddr() {
        if (mIsUseProxy && !TextUtils.isEmpty(mProxyAddr)) {
            return "http://" + mProxyAddr;
        }
        return "";
    }

    /**
     * Yields "key/value " with a trailing space so pairs can be concatenated, or an empty string
     * if either part is empty.
     */
    private String getKVFormat(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            return key + "/" + value + " ";
        }
        return "";
    }

    public String getUserAgent() {
        return mBaseUA + getKVFormat("net", y.a().b() + "");
    }

    public boolean supportIPV6Stack() {
        int type = a_2.a().e();
        x.a().c(TAG, "getIPV6StackType = " + type);
        return isSupportIPV6Stack(type);
    }

    /**
     * Stack type 2 is IPv6-only, while isSupportIPV6Stack accepts 2 and 3.
     */
    public boolean isIPV6OnlyStack() {
        return a_2.a().e()  == 2;
    }

    /**
     * Drops the action without any call when the native library is not loaded.
     */
    private void runChecked(Runnable action) {
        if (TronMediaPlayer.isLibLoaded()) {
            action.run();
        }
    }

    public int getNetType() {
        return y.a().b();
    }

    public String getNetTypeName() {
        return y.a().c() ? "wifi" : "4g";
    }

    public int getCurNetMatchBitrate(List<Integer> bitrateList, int pddBitrate, int weight, int networkType, int maxBitrate) {
        if (TronMediaPlayer.isLibLoaded()) {
            return _getCurNetMatchBitrate(bitrateList, pddBitrate, weight, networkType, maxBitrate);
        }
        return 0;
    }

    public boolean speedEvaluatorEnabled(int graySpeedEvaluator, int level1, int level2) {
        if (TronMediaPlayer.isLibLoaded()) {
            return _speedEvaluatorEnabled(graySpeedEvaluator, level1, level2);
        }
        return false;
    }

    public void updateHost(String sourceHost, String replaceIp) {
        runChecked(() -> _updateDowngradeHost(sourceHost, replaceIp));
    }
    private void updateNativeNetChanged(boolean connected, boolean supportIPV6, int networkType, int dns) {
        runChecked(() -> _updateNetChanged(connected, supportIPV6, networkType, dns));
    }
    private native int _getCurNetMatchBitrate(Object bitrateList, int pddBitrate, int weight, int networkType, int maxBitrate);
    private native boolean _speedEvaluatorEnabled(int graySpeedEvaluator, int level1, int level2);
    private native void _updateDowngradeHost(String sourceHost, String replaceIp);
    private native void _updateNetChanged(boolean connected, boolean supportIPV6, int networkType, int dns);
    private native int _getNetQosLevel();

    /**
     * Returns true when the AB flag is off or the library is unloaded. Otherwise it returns false
     * only when the level's digits appear in the config string: level 3 matches the default "3,4",
     * while level 1 does not.
     */
    public boolean isRtcSupport() {
        if (mUseNetRtc && TronMediaPlayer.isLibLoaded()) {
            int netQosLevel = _getNetQosLevel();
            String level = String.valueOf(netQosLevel);
            if (mRtcNetFitBlackLevelConfig.contains(level)) {
                x.a().c(TAG, "isRtcSupport false" + " level: "+ level);
                return false;
            }
            x.a().c(TAG, "isRtcSupport succ level: "+ level);
        }
        return true;
    }

    private native boolean _isIPV6Enabled();

    /**
     * Reports true while the library is not loaded.
     */
    public boolean isIPV6Enabled() {
        if (TronMediaPlayer.isLibLoaded()) {
            return _isIPV6Enabled();
        }
        return true;
    }

    public boolean isSupportIPV6Stack(int type) {
        return type == 2 || type == 3;
    }

    private boolean defaultIpv6NetError(int error) {
        return error == -10001
                || error == -20004
                || error == -20005
                || error == -113
                ;
    }

    /**
     * Static entry point that receives a native request id, shown in hex, e.g. 255 becomes "0xff".
     * The three maps are passed unchanged to af along with the fixed id 90605.
     */
    public static void onNativeNetStatistics(long requestId, HashMap<String, String> tInfo, HashMap<String, Long> tLongInfo, HashMap<String, Float> tFloatInfo) {
        String requestIdStr = "0x" + Long.toHexString(requestId);
        x.a().c(TAG, requestIdStr + " onNativeNetStatistics" + tInfo.toString());
        x.a().c(TAG, requestIdStr + " onNativeNetStatistics" + tLongInfo.toString());
        x.a().c(TAG, requestIdStr + " onNativeNetStatistics" + tFloatInfo.toString());
        af.a().a(90605L, tInfo, tLongInfo, tFloatInfo);
    }
}
