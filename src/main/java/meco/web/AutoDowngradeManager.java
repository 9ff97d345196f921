/*
 * Decides, per component, whether to fall back after repeated crashes or init failures, and keeps
 * that decision across launches. One instance per DowngradeComponent is created lazily. When the
 * experiment flag is on, the constructor loads that component's rules from remote configuration or
 * a built-in default, reads the stored downgrade record from key-value storage and runs
 * checkDowngrade once to set downgradeFlag. isDowngraded only reads that flag. Entering or leaving
 * the downgraded state rewrites the stored record and sends a report through ReportMgr.
 */
package meco.web;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.mmkv.MmkvFactory.MmkvBuilder;
import com.valdanor.pinduoduo.mmkv.MmkvFactory.ProcessMode;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import meco.statistic.ReportMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meco自保管理类
 */
public class AutoDowngradeManager {
    /**
     * One manager per component; the map is keyed by the enum value.
     */
    private static final Map<DowngradeComponent, AutoDowngradeManager> instances;
    private final DowngradeComponent componentType;
    private AutoDowngradeConfig config;
    private AutoDowngradeInfo info;
    /**
     * Crash time of the crash visited just before, used by matchesCrash for its interval test;
     * checkCrashStacks sets it while it scans.
     */
    private long lastCrashTime;
    /**
     * Written only by checkDowngrade, which runs once from the constructor, so it stays false when
     * the experiment is off or loading stops early.
     */
    private volatile boolean downgradeFlag;
    private MmkvSharedPreferences storage;
    private boolean abEnabled;
    static {
        instances = new ConcurrentHashMap<>();
    }

    private AutoDowngradeManager(DowngradeComponent componentType) {
        this.componentType = componentType;
        // The experiment value is read once per instance, so a later change does not affect an
        // instance that already exists.
        abEnabled = Boolean.parseBoolean(MecoConfigDelegateWithDefault.getInstance().getMonikaExpValue("ab_meco_enable_auto_downgrade", "false"));
        Logger2.i("Meco.AutoDowngradeManager","create AutoDowngradeManager for %s, ab : %b", componentType.label, abEnabled);
        if (abEnabled) {
            loadConfig();
        }
    }

    /**
     * The first call for a component builds it and runs the whole crash check; later calls return
     * the stored instance.
     */
    public static AutoDowngradeManager getInstance(DowngradeComponent componentType) {
        if (instances.containsKey(componentType)) {
            return instances.get(componentType);
        }

        AutoDowngradeManager instance = new AutoDowngradeManager(componentType);
        instances.put(componentType, instance);
        return instance;
    }

    public enum DowngradeComponent {
        /**
         * Each label is both the key of this component's rules in the configuration JSON and its
         * key in storage.
         */
        MECO("meco"), MECO_DELETE("meco_delete"), MECO_RENDER_PROCESS("meco_render_process");
        public final String label;

        DowngradeComponent(String label) {
            this.label = label;
        }
    }

    /**
     * Filled from JSON by field name. A field missing from the JSON stays 0, false or null, and
     * checks guarded by a value above zero are then skipped.
     */
    private static class AutoDowngradeConfig {
        public int crashCount; //崩溃次数达到n次时降级
        public int expireDay; //过期时间，以天为单位
        public int initFailCount; //初始化失败次数达到n次时降级
        public boolean timeRefresh; //过期时间是否刷新
        public boolean versionRefresh; //版本升级后是否取消降级状态
        public String[] stacks; //异常栈判断
        public String[] processNames; //进程名
        public int intervalTimeInSeconds; //连续两次的崩溃间隔超过n秒则不计入
        public int liveTimeInSeconds; //进程活跃时长小于n秒则认为是启动后的崩溃
        public String extend; //预留字段
        public int maxStackLength; //上报崩溃栈的最大长度

        @Override
        public String toString() {
            return "AutoDowngradeConfig{" +
                    "crashCount=" + crashCount +
                    ", expireDay=" + expireDay +
                    ", initFailCount=" + initFailCount +
                    ", timeRefresh=" + timeRefresh +
                    ", versionRefresh=" + versionRefresh +
                    ", stacks=" + Arrays.toString(stacks) +
                    ", extend='" + extend + '\'' +
                    ", maxStackLength=" + maxStackLength +
                    '}';
        }
    }

    /**
     * Stored as JSON under the component label and read back at startup; it is how a downgrade
     * stays in force across launches.
     */
    private static class AutoDowngradeInfo {
        public int downgradeVersion; //降级时的版本号
        public int initFailCount; //初始化失败次数
        public long crashTime; //发生崩溃的时间戳
        public long downgradeTime; //降级的时间戳
        public boolean downgrade; //是否降级
        public String crashStack; //发生崩溃的异常栈

        @Override
        public String toString() {
            return "AutoDowngradeInfo{" +
                    "downgradeVersion=" + downgradeVersion +
                    ", initFailCount=" + initFailCount +
                    ", crashTime=" + crashTime +
                    ", downgradeTime=" + downgradeTime +
                    ", downgrade=" + downgrade +
                    ", crashStack='" + crashStack + '\'' +
                    '}';
        }
    }

    /**
     * When the configuration string cannot be parsed, the method returns before config is set, so
     * checkDowngrade never runs and the component is not downgraded.
     */
    private void loadConfig() {
        //1.读取降级配置信息
        //2.读取降级存储信息
        //3.执行降级检查
        ConfigServiceProxy configService = ConfigServiceProxy.getInstance();
        String confStr = configService.getConfiguration("uno.safe_mode_config", null);
        // The built-in rules apply only when the remote value is null or empty, not when it is
        // present but malformed.
        if (TextUtils.isEmpty(confStr)) {
            //配置为空时使用默认配置
            confStr = "{" +
                    "    \"meco\": {" +
                    "        \"crashCount\": 2," +
                    "        \"initFailCount\": 3," +
                    "        \"expireDay\": 3," +
                    "        \"versionRefresh\": true," +
                    "        \"timeRefresh\": true," +
                    "        \"stacks\": [" +
                    "            \"oat/arm/SystemWebView.odex\"," +
                    "            \"jniLibs/libwebviewchromiummeco.so\"," +
                    "            \"oat/arm64/SystemWebView.odex\"," +
                    "            \"meco.webkit\"" +
                    "        ]," +
                    "        \"maxStackLength\": 2000" +
                    "    },"+
                    "    \"meco_delete\": {" +
                            "        \"crashCount\": 2," +
                            "        \"expireDay\": 3," +
                            "        \"timeRefresh\": true," +
                            "        \"stacks\": [" +
                            "            \"dynamic section header was not found\"" +
                            "        ]," +
                            "        \"maxStackLength\": 1000" +
                            "    }," +
                    "    \"meco_render_process\": {" +
                    "        \"crashCount\": 3," +
                    "        \"expireDay\": 3," +
                    "        \"timeRefresh\": true," +
                    "        \"stacks\": [" +
                    "            \"libwebviewchromiummeco.so\"," +
                    "            \"SystemWebView.apk\"" +
                    "        ]," +
                    "        \"processNames\": [" +
                    "            \"sandboxed_process0\"," +
                    "            \"sandboxed_process1\"" +
                    "        ]," +
                    "        \"intervalTimeInSeconds\": 30," +
                    "        \"liveTimeInSeconds\": 10," +
                    "        \"maxStackLength\": 1000" +
                    "    }" +
                    "}";
        }
        JSONObject json = null;
        try {
            json = new JSONObject(confStr);
        } catch (JSONException e) {
            Logger2.e("Meco.AutoDowngradeManager", "init config exception: ", e);
        }

        if (json == null) {
            return;
        }

        // optString returns an empty string when the label is missing, so config stays null and
        // checkDowngrade reports no downgrade.
        String configStr = json.optString(componentType.label);
        if (!TextUtils.isEmpty(configStr)) {
            config = JSONFormatUtils.fromJson(configStr, AutoDowngradeConfig.class);
            Logger2.i("Meco.AutoDowngradeManager","init %s config: %s", componentType.label, config);
        }
        // Storage lives in a namespace and in the main process only; it is created even when
        // config stayed null, because the stored record is read next.
        if (storage == null) {
            storage = new MmkvBuilder(ConfigType.Web, "MecoDowngrade")
                    .enableNamespace()
                    .setProcessMode(ProcessMode.onlyMainProcess)
                    .build();
        }
        // An empty string is how clearInfo erases the record, so it is read the same as no record.
        String infoStr = storage.getRawString(componentType.label);
        if (!TextUtils.isEmpty(infoStr)) {
            info = JSONFormatUtils.fromJson(infoStr, AutoDowngradeInfo.class);
            Logger2.i("Meco.AutoDowngradeManager", "init %s info: %s", componentType.label, info);
        }

        // Runs after both config and info are loaded, because every branch of the check reads
        // them.
        checkDowngrade();

    }

    public boolean isDowngraded() {
        // With the experiment off no config is ever loaded, so the answer is always false whatever
        // the stored record holds.
        if (!abEnabled) {
            Logger2.i("Meco.AutoDowngradeManager","ab not open, %s need downgrade: false",componentType.label);
            return false;
        }
        Logger2.i("Meco.AutoDowngradeManager","%s need downgrade: %b", componentType.label, downgradeFlag);
        return downgradeFlag;
    }

    /**
     * Steps run in a fixed order: app upgrade or expiry can cancel a stored downgrade, a stored
     * downgrade otherwise stays, and only without one are recent crashes scanned, stack matches
     * before init failures.
     */
    private void checkDowngrade() {
        if (config == null) {
            downgradeFlag = false;
            Logger2.i("Meco.AutoDowngradeManager", "%s downgradeCheck, false due to no config", componentType.label);
            return;
        }
        // Cancels on upgrade: for example, a downgrade recorded at version 500 is cleared once the
        // app reports version 501, if versionRefresh is set.
        if ((info != null && info.downgrade
                && info.downgradeVersion > 0
                && config.versionRefresh
                && AppBuildConfig.getVersionCode() > info.downgradeVersion)) {
            Logger2.i("Meco.AutoDowngradeManager", "%s downgradeCheck, false when app update, clear info", componentType.label);
            clearInfo();
            uploadCancelDowngrade("upgrade_cancel_downgrade");
            // Returning after clearInfo leaves downgradeFlag at false, its value for a new
            // instance.
            return;
        }
        // With expireDay 3 the limit is 3 × 86,400,000 = 259,200,000 ms after downgradeTime; the
        // product is computed as a long.
        if ((info != null && info.downgrade
                && info.downgradeTime > 0
                && config.timeRefresh
                && config.expireDay > 0
                && System.currentTimeMillis() - info.downgradeTime > config.expireDay * TimeUnit.DAYS.toMillis(1L))) {
            Logger2.i("Meco.AutoDowngradeManager", "%s downgradeCheck, false when crash info expired, clear info", componentType.label);
            clearInfo();
            uploadCancelDowngrade("expire_cancel_downgrade");
            return;
        }
        if (info != null && info.downgrade) {
            downgradeFlag = true;
            Logger2.i("Meco.AutoDowngradeManager", "%s downgradeCheck, true due to downgrade info", componentType.label);
            return;
        }

        List<ExceptionBean> beans;
        // With process names set, crashes are gathered per process, at most 10 each, so the
        // combined list can hold more than 10 entries.
        if (config.processNames != null && config.processNames.length != 0) {
            beans = new ArrayList<>();
            for (String processName : config.processNames) {
                List<ExceptionBean> curBeans = CrashReporter.getInstance().getProcessCrashes(processName, 10);
                if (curBeans != null && curBeans.size() != 0) {
                    beans.addAll(curBeans);
                }
            }
            //按崩溃时间倒序排序
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && beans.size() > 1) {
                // Newest first, so the scan in checkCrashStacks and the first element used by
                // checkInitFail refer to the most recent crash. Below API N the merged list is
                // left in the order it was gathered.
                beans.sort((o1, o2) -> compareCrashTime(o1, o2));
            }
        } else {
            beans = CrashReporter.getInstance().getRecentCrashes(10);
        }

        if (beans == null || beans.size() == 0) {
            downgradeFlag = false;
            Logger2.i("Meco.AutoDowngradeManager", "%s downgradeCheck, false due to no recent crash info", componentType.label);
            return;
        }

        // A crashCount of 0 or less turns off the crash-stack rule.
        if (config.crashCount > 0 && checkCrashStacks(beans)) {
            downgradeFlag = true;
            Logger2.i("Meco.AutoDowngradeManager", "%s downgradeCheck, true due to crash", componentType.label);
            return;
        }

        // The init-failure rule needs an existing record, because the failure count is read from
        // info.
        if (info != null && config.initFailCount > 0 && checkInitFail(beans)) {
            downgradeFlag = true;
            Logger2.i("Meco.AutoDowngradeManager", "%s downgradeCheck, true due to init fail", componentType.label);
            return;
        }

        Logger2.i("Meco.AutoDowngradeManager", "%s downgradeCheck, false", componentType.label);
        downgradeFlag = false;
    }

    private static int compareCrashTime(ExceptionBean o1, ExceptionBean o2) {
        // The arguments are swapped on purpose so that a later crash time sorts first.
        return Long.compare(o2.getCrashTime(), o1.getCrashTime());
    }

    /**
     * Does nothing when storage was never built.
     */
    private void saveInfo() {
        Logger2.i("Meco.AutoDowngradeManager", "saveInfo, info: %s", info);
        if (storage != null) {
            storage.putString(componentType.label, JSONFormatUtils.toJson(info));
        }
    }

    //清空降级记录
    private void clearInfo() {
        Logger2.i("Meco.AutoDowngradeManager", "clearInfo");
        info = null;
        if (storage != null) {
            storage.putString(componentType.label, "");
        }
    }

    /**
     * Each filter string is scanned on its own against the whole list. Only consecutive matches
     * count, since a non-match resets the run. For example, with crashCount 2, matches at
     * positions 0 and 1 downgrade, but match, non-match, match does not. The stack and time saved
     * in the record come from the first crash of the run.
     */
    private boolean checkCrashStacks(List<ExceptionBean> beans) {
        if (beans == null || beans.size() == 0 || config == null) {
            return false;
        }
        String[] filterStacks = config.stacks;
        if (filterStacks == null || filterStacks.length == 0) {
            return false;
        }
        for (String stack : filterStacks) {
            lastCrashTime = 0L;
            String crashStack = "";
            int crashCount = 0;
            long crashTime = 0L;
            for (ExceptionBean bean : beans) {
                if (bean == null) {
                    continue;
                }
                // Every bean is skipped unless the two package-name lookups agree, so the count
                // can only build in the process where they are equal.
                if (!TextUtils.equals(NewBaseApplication.getApplication().getPackageName(), PddActivityThread.currentPackageName())) {
                    Logger2.i("Meco.AutoDowngradeManager", "not check other process: %s", PddActivityThread.currentPackageName());
                    continue;
                }
                if (matchesCrash(bean, stack)) {
                    // Only the first crash of a run is kept; later matches in the same run only
                    // add to the count.
                    if (TextUtils.isEmpty(crashStack)) {
                        crashStack = bean.getCrashStacks();
                        crashTime = bean.getCrashTime();
                    }
                    //检查是否发生n次同样的崩溃
                    crashCount++;
                    // Once the threshold is reached the decision is stored and reported at once,
                    // and no other filter strings are tried.
                    if (crashCount >= config.crashCount) {
                        Logger2.i("Meco.AutoDowngradeManager", "%s downgrade is true when crash %d times", componentType.label, crashCount);
                        if (info == null) {
                            info = new AutoDowngradeInfo();
                        }
                        info.downgrade = true;
                        info.downgradeTime = System.currentTimeMillis();
                        info.downgradeVersion = AppBuildConfig.getVersionCode();
                        info.crashStack = crashStack;
                        info.crashTime = crashTime;
                        saveInfo();
                        uploadDowngrade("crash_auto_downgrade", crashStack, crashCount, crashTime);
                        return true;
                    }
                } else {
                    // A non-match ends the current run, so counting starts again from zero.
                    crashStack = "";
                    crashCount = 0;
                    crashTime = 0L;
                }
                // Updated for matching and non-matching crashes alike, and reset for each filter
                // stack. matchesCrash's interval test therefore compares against the crash
                // visited just before.
                lastCrashTime = bean.getCrashTime();
            }
        }
        return false;
    }

    /**
     * A crash counts only if it has a stack, is not older than the expiry window, is close enough
     * in time to the crash visited just before, happened early in the process's life, and contains
     * the filter string.
     */
    private boolean matchesCrash(ExceptionBean bean, String filterStack) {
        if (TextUtils.isEmpty(bean.getCrashStacks())) {
            return false;
        }

        if (config == null) {
            return false;
        }

        // Uses the same window as the record expiry, for example 3 days, so old crashes cannot
        // trigger a new downgrade.
        if (config.expireDay > 0 && config.timeRefresh
                && System.currentTimeMillis() - bean.getCrashTime() > config.expireDay * TimeUnit.DAYS.toMillis(1L)) {
            Logger2.i("Meco.AutoDowngradeManager", "is %s crash false when crash expired", componentType.label);
            return false;
        }

        //检测次崩溃是否与上次同样过于久远
        if (config.intervalTimeInSeconds > 0
                && lastCrashTime > 0
                && Math.abs(lastCrashTime - bean.getCrashTime()) > config.intervalTimeInSeconds * 1000L) {
            // With intervalTimeInSeconds 30, two crashes more than 30,000 ms apart do not count;
            // Math.abs makes this hold in either sort order.
            Logger2.i("Meco.AutoDowngradeManager", "is %s crash false when interval time too long", componentType.label);
            return false;
        }

        //检测存活时间是否属于启动后的崩溃
        if (config.liveTimeInSeconds > 0 && bean.getLiveTime() > config.liveTimeInSeconds) {
            // A crash after the process has lived longer than liveTimeInSeconds, for example 10,
            // is not treated as a startup crash.
            Logger2.i("Meco.AutoDowngradeManager", "is %s crash false when live time too long", componentType.label);
            return false;
        }

        //检测栈特征
        if (!TextUtils.isEmpty(bean.getCrashStacks()) && bean.getCrashStacks().contains(filterStack)) {
            // A plain substring test, first on the stack and then on the exception info.
            Logger2.i("Meco.AutoDowngradeManager", "is %s crash true, stack: %s", componentType.label, filterStack);
            return true;
        }
        if (!TextUtils.isEmpty(bean.getExceptionInfo()) && bean.getExceptionInfo().contains(filterStack)) {
            Logger2.i("Meco.AutoDowngradeManager", "is %s crash true, stack: %s", componentType.label, filterStack);
            return true;
        }
        return false;
    }

    /**
     * The failure count is compared as stored in info; for example, a stored count of 3 against a
     * limit of 3 passes. Only the newest crash is then checked for age.
     */
    private boolean checkInitFail(List<ExceptionBean> beans) {
        if (beans == null || beans.size() == 0
                || config == null
                || info == null
                || info.initFailCount < config.initFailCount) {
            return false;
        }

        // Index 0 is the newest crash only when the list is sorted newest first, as in the
        // per-process path above.
        ExceptionBean bean = beans.get(0);
        if (bean == null) {
            return false;
        }

        if (config.timeRefresh
                && config.expireDay > 0
                && System.currentTimeMillis() - bean.getCrashTime() > config.expireDay * TimeUnit.DAYS.toMillis(1L)) {
            return false;
        }
        Logger2.i("Meco.AutoDowngradeManager", "%s downgrade is true when init fail %d times", componentType.label, info.initFailCount);
        // Unlike the crash path, the existing record is kept and only updated, so its stored
        // initFailCount stays as it was.
        info.downgradeTime = System.currentTimeMillis();
        info.downgradeVersion = AppBuildConfig.getVersionCode();
        info.downgrade = true;
        saveInfo();
        uploadDowngrade("init_fail_auto_downgrade", bean.getCrashStacks(), info.initFailCount, bean.getCrashTime());
        return true;
    }

    /**
     * Tags carry the component and the cause; the metrics carry the cut-down stack, the count and
     * the crash time, all as strings.
     */
    public void uploadDowngrade(String type, String crashStack, int crashCount, long crashTime) {
        Logger2.i("Meco.AutoDowngradeManager", "uploadDowngrade, component: %s, type: %s, stack: %s, count: %d",
                componentType.label, type, crashStack, crashCount);
        Map<String, String> tags = new HashMap<>();
        tags.put("component", componentType.label);
        tags.put("type", type);
        //截断过长的崩溃栈
        crashStack = truncateStack(crashStack);
        Map<String, String> metrics = new HashMap<>();
        metrics.put("crash_stack", crashStack);
        metrics.put("crash_count", String.valueOf(crashCount));
        metrics.put("crash_time", String.valueOf(crashTime));
        ReportMgr.getInstance().getReporter().reportPMM(10197, tags, metrics, null);
    }

    /**
     * Cuts to maxStackLength characters, for example a 2,500-character stack becomes its first
     * 2,000. A null or empty stack becomes an empty string, and no limit or a limit of 0 or less
     * keeps it whole.
     */
    private String truncateStack(String crashStack) {
        if (TextUtils.isEmpty(crashStack)) {
            return "";
        }

        if (config == null || config.maxStackLength <= 0) {
            return crashStack;
        }

        if (crashStack.length() <= config.maxStackLength) {
            return crashStack;
        }

        return crashStack.substring(0, config.maxStackLength);
    }

    /**
     * Uses the same report id as uploadDowngrade; only the type tag and a cancel timestamp tell
     * the two apart.
     */
    private void uploadCancelDowngrade(String type) {
        Logger2.i("Meco.AutoDowngradeManager", "uploadDowngradeWithCrash, component: %s, type: %s",
                componentType.label, type);
        Map<String, String> tags = new HashMap<>();
        tags.put("component", componentType.label);
        tags.put("type", type);
        Map<String, String> metrics = new HashMap<>();
        metrics.put("cancel_time", String.valueOf(System.currentTimeMillis()));
        ReportMgr.getInstance().getReporter().reportPMM(10197, tags, metrics, null);
    }
}
