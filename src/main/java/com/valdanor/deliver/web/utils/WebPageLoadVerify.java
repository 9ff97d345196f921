/*
 * Decides whether a URL may be loaded in the web view by checking its scheme and host against
 * allow-lists. The check runs only when the A/B switch is on. The first checked call registers a
 * config listener and loads the lists, and each later change of that config key reloads them.
 * Lists come from remote config, with built-in defaults for a list never loaded. Each rejection is
 * logged and reported as a monitoring event with its reason.
 */
package com.valdanor.deliver.web.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.deliver.web.bean.WebUrlLoadVerifyConfigEntity;
import com.valdanor.foundation.basekit.provider.StringListProvider;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.uikit.UrlUtils2;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Description: 页面加载url验真（白名单）
 */
public class WebPageLoadVerify {
    /**
     * Set once registerConfigListener has run, so the listener is registered only once per
     * process.
     */
    private AtomicBoolean initialized;
    /**
     * 采用volatile修饰，保证内存可见性
     */
    private volatile HashSet<String> hostSet;
    /**
     * Like hostSet, replaced whole by loadConfig rather than changed in place, so verifyUrl reads
     * either the old or the new complete set without locking.
     */
    private volatile HashSet<String> schemeSet;
    private static volatile WebPageLoadVerify instance;


    private WebPageLoadVerify() {
        initialized = new AtomicBoolean(false);
    }

    /**
     * Double-checked locking on the class; the volatile instance field makes the built object
     * visible to other threads.
     */
    public static WebPageLoadVerify getInstance() {
        if (instance == null) {
            synchronized (WebPageLoadVerify.class) {
                if (instance == null) {
                    instance = new WebPageLoadVerify();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized, with the flag checked again inside, so two threads racing past the unlocked
     * check in verifyUrl still register only one listener. The flag is set before the first load,
     * so if that load throws it is not retried here.
     */
    private synchronized void registerConfigListener() {
        if (initialized.get()) {
            return;
        }
        initialized.set(true);
        PLog.i("WebPageLoadVerify", "init internalHostList and registerListener");
        ConfigServiceProxy.getInstance().registerListener("deliver_web.web_page_load_url_verify", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String s, String key, String value) {
                PLog.i("WebPageLoadVerify", "internalHostList onConfigChanged: " + value);
                loadConfig();
            }
        });

        loadConfig();
    }

    /**
     * A list present in config replaces the current set. A list missing from config leaves the
     * previous set in place, and the defaults apply only while no set has been loaded yet. So once
     * a config list has been loaded, removing it from config does not restore the defaults.
     */
    private synchronized void loadConfig() {
        String configStr = ConfigServiceProxy.getInstance().getConfiguration("deliver_web.web_page_load_url_verify", null);
        PLog.i("WebPageLoadVerify", "configStr: %s", configStr);
        WebUrlLoadVerifyConfigEntity configEntity = JSONFormatUtils.fromJson(configStr, WebUrlLoadVerifyConfigEntity.class);
        if (configEntity != null){
            if (configEntity.hostList != null) {
                PLog.i("WebPageLoadVerify", "hostList: %s", configEntity.hostList);
                hostSet = new HashSet<>(configEntity.hostList);
            }
            if (configEntity.schemeList != null) {
                PLog.i("WebPageLoadVerify", "schemeList: %s", configEntity.schemeList);
                schemeSet = new HashSet<>(configEntity.schemeList);
            }
        }
        // 默认http, https
        if(schemeSet == null){
            HashSet<String> defaultSchemes = new HashSet<>();
            defaultSchemes.add("http");
            defaultSchemes.add("https");
            schemeSet = defaultSchemes;
        }

        // 默认域名
        if(hostSet == null){
            HashSet<String> defaultHosts = new HashSet<>();
            defaultHosts.add("take-api.vendor.example");
            defaultHosts.add("mstatic.vendor.example");
            defaultHosts.add("apps.apple.com");
            defaultHosts.add("api.vendor.example");
            defaultHosts.add("renzheng.vendor.example");
            defaultHosts.add("dev.coc.10086.cn");
            defaultHosts.add("mcashier.vendor.example");
            defaultHosts.add("beian.miit.gov.cn");
            defaultHosts.add("mai.vendor.example");

            // 环境为2时加入provider提供的域名
            if(ServiceEnv.getEnv() == 2){
                List<String> previewHosts = Router.build("htj_web_info_provider").getModuleService(StringListProvider.class).getItems();
                if(previewHosts != null){
                    defaultHosts.addAll(previewHosts);
                }
            }

            hostSet = defaultHosts;
        }
        PLog.i("WebPageLoadVerify", "legalHostSet: %s, mLegalSchemeSet: %s", hostSet, schemeSet);
    }


    public boolean verifyUrl(String urlString) {
        PLog.i("WebPageLoadVerify", "verify url: %s", urlString);
        // 灰度开关未开启时不走拦截逻辑
        boolean ruleOpen = AbTestManager.getBoolean("ab_open_url_legal_verify_15300", false);
        if(!ruleOpen){
            PLog.i("WebPageLoadVerify", "url not verify, return");
            return true;
        }

        // 配置监听需要初始化一次
        if(!initialized.get()){
            // Loads the lists on this thread before the first real check.
            registerConfigListener();
        }

        if(TextUtils.isEmpty(urlString)){
            PLog.e("WebPageLoadVerify", "urlString isEmpty intercept");
            reportLoadError(urlString, "url_empty");
            return false;
        }

        try {
            Uri uri = Uri.parse(urlString);
            String scheme = uri.getScheme();
            if (TextUtils.isEmpty(scheme)) {
                PLog.e("WebPageLoadVerify", "scheme isEmpty intercept");
                reportLoadError(urlString, "scheme_empty");
                return false;
            }

            if (schemeSet != null && !schemeSet.contains(scheme)) {
                PLog.e("WebPageLoadVerify", "scheme verify intercept");
                reportLoadError(urlString, "scheme_not_match");
                return false;
            }

            String host = uri.getHost();
            if (TextUtils.isEmpty(host)) {
                PLog.e("WebPageLoadVerify", "host isEmpty intercept");
                reportLoadError(urlString, "host_empty");
                return false;
            }

            if (hostSet != null && !hostSet.contains(host)) {
                PLog.e("WebPageLoadVerify", "host verify intercept");
                reportLoadError(urlString, "host_not_match");
                return false;
            }
            PLog.i("WebPageLoadVerify", "load url verify success");
            return true;
        } catch (Exception exception) {
            // try catch 避免出现崩溃，异常时返回false
            PLog.e("WebPageLoadVerify", Log.getStackTraceString(exception));
            reportLoadError(urlString, "load_url_crash");
            return false;
        }

    }

    /**
     * Reports a load_url_error event with the reason as a tag and the full URL in detail. When the
     * URL parses, it also adds the scheme, the host and the URL without its query string as tags;
     * a parse failure only drops those extra tags.
     */
    private void reportLoadError(String urlString, String errorType) {
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String,String> detail = new HashMap<>();
        SafeCollections.put(tags, "event", "load_url_error");
        SafeCollections.put(tags, "error_type", errorType);
        SafeCollections.put(detail, "page_url", urlString);

        try {
            Uri uri = Uri.parse(urlString);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            tags.put("scheme", scheme);
            tags.put("host", host);

            tags.put("page_url_path", UrlUtils2.stripQueryString(urlString));
        }catch (Exception e){
            PLog.i("WebPageLoadVerify", Log.getStackTraceString(e));
        }

        PmmReportUtil.reportEvent(92472, tags, detail);
    }
}
