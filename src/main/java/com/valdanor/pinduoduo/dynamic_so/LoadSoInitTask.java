/*
 * Runs the dynamic library startup steps in a fixed order. Blacklist switches from an experiment
 * and from per-ABI config are applied to PddSoLoader, and the optional fix config is loaded. Then
 * main components are checked, pending built-in fixes resumed, early-loaded libraries optionally
 * reported, and libraries failing an MD5 check removed. The blacklist steps come first so the
 * loader already holds those flags when loading starts.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.content.Context;

import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.ExpListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.SoUtil;
import com.valdanor.pinduoduo.so_loader.so.BuildInSoFixManager;

import java.util.Set;

/**
 * 动态so初始化.
 */
public class LoadSoInitTask {
    private static final String TAG = "Pdd.LoadSoInitTask";

    public void start(final Context context) {
        //关闭和打开黑名单配置
        initBlackSoConfig();

        registerBlackConfigListener();

        String enableSoFix = AbTestManager.getValue("ab_dynamic_so_enable_fix_6910", "true");
        // Fix config loads unless the experiment returns something other than "true"; with no
        // value it defaults to enabled.
        if (com.valdanor.pinduoduo.aop_defensor.SafeCollections.equals("true", enableSoFix)) {
            SoAdvancedFix.loadSoFixConfig();
        }

        startDynamicSoLoad();
        BuildInSoFixManager.checkRemainTasks();

        if (DynamicSoHelper.isReportMaybeIllegalLoadEnabled()) {
            checkIllegalLoadSo();
        }

        DynamicSoHelper.checkAndRemoveInvalidSoByMd5();
    }

    private void checkIllegalLoadSo() {
        Set<String> illegalLoadSoSet = SoUtil.getSoNames();
        // All names SoUtil returns are logged together, then each is reported on its own.
        if (!illegalLoadSoSet.isEmpty()) {
            Logger2.warn(TAG, "maybe load so in illegal time:" + illegalLoadSoSet);
            for (String s : illegalLoadSoSet) {
                SoMonitorReporter.reportIllegalLoadSo(s);
            }
        }
    }


    private void initBlackSoConfig() {
        applyBlackSoSwitch();
        // The switch itself is always applied, but the experiment listener is registered only when
        // immediate blacklisting is on.
        if (DynamicSoHelper.isBlackImmediateEnabled()) {
            AbTestManager.registerExpListener("ab_dynamic_so_enable_black_so_6930", false, new ExpListener() {
            });
        }
    }

    private void applyBlackSoSwitch() {
        String expValue = AbTestManager.getValue("ab_dynamic_so_enable_black_so_6930", "");
        PddSoLoader.setLibFlag(expValue, DynamicSoHelper.isBlackImmediateEnabled());
    }


    private static void registerBlackConfigListener() {

        boolean is64 = ProcessUtil.is64Bit();
        // 64-bit processes read the v64 key and others the v7a key; applyBlackConfig makes the
        // same choice, so both stay aligned.
        String black_config_name= is64?"component.dynamic_so_black_config_v64":"component.dynamic_so_black_config_v7a";

        // Applies the current value before registering, so the flags are set even if the config
        // never changes.
        applyBlackConfig();
        ConfigChangeListener listener = new BlackConfigListener();
        ConfigServiceProxy.getInstance().registerListener(black_config_name, listener);
    }

    private static void applyBlackConfig() {

        boolean is64 = ProcessUtil.is64Bit();

        String black_config_name= is64?"component.dynamic_so_black_config_v64":"component.dynamic_so_black_config_v7a";

        String blackSoList = ConfigServiceProxy.getInstance().getConfiguration(black_config_name, "");
        // An empty string is passed through when the key is unset.
        PddSoLoader.clearLibFlag(blackSoList, DynamicSoHelper.isBlackImmediateEnabled());
    }

    private static class BlackConfigListener implements ConfigChangeListener {
        @Override
        public void onConfigChanged(String key, String previousValue, String value) {
            Logger2.info(TAG, "loadDynamicSoBlackConfig onConfigChanged");
            reloadBlackConfig();
        }
    }

    /**
     * Package-level hook to reapply the blacklist config on demand.
     */
    static void reloadBlackConfig() {
        applyBlackConfig();
    }

    private static void startDynamicSoLoad() {
        Logger2.info(TAG, "loadDynamicSo init task");
        DynamicSOTask.checkMainSoComponents();
    }
}
