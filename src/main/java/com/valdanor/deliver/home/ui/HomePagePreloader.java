/*
 * Keeps one process-wide holder that fetches the homepage data in the background and hands it out
 * once. preloadHomeData checks an AB switch, then runs requestHomePageData on the thread pool. Its
 * callback stores the response data only when the response is non-null, successful and carries
 * data. takeHomeData gives the stored value to the first caller and null to every later one, and
 * clearHomeData drops the stored value while the same switch is on.
 */
package com.valdanor.deliver.home.ui;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.home.bean.HomeResponse;
import com.valdanor.deliver.home.bean.HomeResponse.HomeData;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * 首页数据预加载管理器
 */
public class HomePagePreloader {

    private static final String TAG = "HomeFragmentPreload";

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from both creating one.
     */
    private static volatile HomePagePreloader instance;
    private HomeData homeData;
    /**
     * Set by the first takeHomeData call and never reset in this class, not even by clearHomeData.
     */
    private boolean dataConsumed;

    public static HomePagePreloader getInstance() {
        if (instance == null) {
            synchronized (HomePagePreloader.class) {
                if (instance == null) {
                    instance = new HomePagePreloader();
                }
            }
        }
        return instance;
    }

    private HomePagePreloader() {
        dataConsumed = false;
    }

    /**
     * 预加载首页数据，AB 开关关闭时不请求
     */
    public void preloadHomeData() {
        // The switch defaults to true, so preloading runs unless the AB config turns it off.
        if (!AbTestManager.getBoolean("ab_test_preload_home_data_12800", true)) {
            PLog.i(TAG, "preloadHomePageData abort");
            return;
        }
        PLog.i(TAG, "preloadHomePageData preload start");

        // 请求首页数据接口
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "HomeFragmentPreload#requestHomePageData", () -> requestHomePageData());
    }

    /**
     * 请求首页数据接口
     */
    private void requestHomePageData() {
        HttpUtils.getWithParams("/api/logistics_roubaix/homepage", null, null, new ParsedCallback<HomeResponse>() {
            @Override
            public void onResult(int code, HomeResponse response) {
                if (response == null || !response.success) {
                    PLog.e(TAG, "preloadHomePageData error response, code: " + code);
                    return;
                }

                if (response.data == null) {
                    PLog.e(TAG, "preloadHomePageData error data, code: " + code);
                    return;
                }

                // 成功拿到响应数据，缓存起来
                homeData = response.data;
                PLog.i(TAG, "preloadHomePageData preload done");
            }

            @Override
            public void onRawResult(int code, String errorMsg) {
                // 请求失败，仅记录日志
                PLog.e(TAG, "preloadHomePageData response fail, code: " + code + ", errorMsg: " + errorMsg);
            }
        });
    }

    // ==================== 数据访问方法 ====================

    /**
     * 获取并消费首页数据，只有第一次调用会返回数据
     *
     * @return 首页数据，如果没有则返回 null
     */
    public HomeData takeHomeData() {
        if (dataConsumed) {
            return null;
        } else {
            // The flag is set even when homeData is still null. A call made before the response
            // arrives therefore returns null, and every later call also returns null, even after
            // data has been stored.
            dataConsumed = true;
            return homeData;
        }
    }


    /**
     * 清除首页预请求数据
     */
    public void clearHomeData() {
        // With the switch off, the stored data is kept rather than cleared.
        if (!AbTestManager.getBoolean("ab_test_preload_home_data_12800", true)) {
            PLog.i(TAG, "preloadHomePageData abort");
            return;
        }

        if (homeData == null) {
            return;
        }

        homeData = null;
    }
}
