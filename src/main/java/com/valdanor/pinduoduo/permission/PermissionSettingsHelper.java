/*
 * Chooses and opens the settings screen where the user can grant a denied runtime permission, and
 * supplies the prompt text shown before that jump. A lazily built config list merges a remote JSON
 * value with built-in per-manufacturer defaults, filters it to the current device and SDK level,
 * and caches it until the remote value changes. getGoSettingsText and showSettingsDialog read that
 * list for prompt text. jumpToSettings walks it in order, launches the first intent whose target
 * resolves to an exported activity, and otherwise falls back to the system app-details page.
 * Callers reach it through the getInstance singleton.
 */
package com.valdanor.pinduoduo.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PddActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.c.AlertDialogHelper;
import com.valdanor.pinduoduo.basekit.util.FlymeUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.NotificationUtils;
import com.valdanor.pinduoduo.basekit.util.RomChecker;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.permission.compat.PermissionAbUtil;
import com.valdanor.pinduoduo.permission.compat.PermissionActivityCompat;
import com.valdanor.pinduoduo.permission.compat.PermissionTracker;
import com.valdanor.pinduoduo.permission.request.PermissionRequestActivity;
import com.valdanor.pinduoduo.util.StringFacade;
import com.melvetor.android.common.util.NoopUtils;
import com.melvetor.android.common.util.RomOsCompat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 一键设置拉起 helper
 */
public class PermissionSettingsHelper {
    private static final String TAG = "Acme.PermissionSettingsHelper";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * helper to other threads.
     */
    private static volatile PermissionSettingsHelper instance;
    /**
     * Cached config list filtered for this device. Null means parseConfigs must rebuild it, and
     * loadConfig forces that after every remote change. Reads and writes happen under this
     * object's monitor.
     */
    private List<PermissionSettingsConfig> configs;
    /**
     * Raw remote JSON, empty when the key is unset. It is parsed only while configs is null.
     */
    private String configJson;

    /**
     * Lazy singleton with double-checked locking. The unsynchronized check avoids locking once the
     * instance exists, and the inner check stops two racing threads from both constructing it and
     * each registering a listener.
     */
    public static PermissionSettingsHelper getInstance() {
        if (instance == null) {
            synchronized (PermissionSettingsHelper.class) {
                if (instance == null) {
                    instance = new PermissionSettingsHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the current value first, then subscribes to the same key so that later remote updates
     * rebuild the cache. The listener stays registered as long as the singleton lives.
     */
    private PermissionSettingsHelper() {
        loadConfig();
        ConfigServiceProxy.getInstance().registerListener("base.permission_settings_config_5030", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String cv, String nv) {
                Logger2.i(TAG, "onConfigChanged");
                loadConfig();
            }
        });
    }

    /**
     * Synchronized with parseConfigs so a reader never sees a half-rebuilt list. Nulling configs
     * is what makes the parse run again, because parseConfigs returns any non-null cache
     * unchanged.
     */
    private synchronized void loadConfig() {
        Logger2.i(TAG, "initConfig");
        configJson = ConfigServiceProxy.getInstance().getConfiguration("base.permission_settings_config_5030", "");
        configs = null;
        parseConfigs();
    }

    /**
     * 获取一键设置文案，如果配置了相应文档就替换
     */
    public String getGoSettingsText(String perm) {
        // Custom text from the usable config wins. A null or empty result, such as when the chosen
        // map has no entry for perm, falls through to the built-in resource strings below.
        String text = getCustomText(perm);
        if (!TextUtils.isEmpty(text)) {
            return text;
        }

        // perm must be non-null here, because switching on a null String throws
        // NullPointerException. Paired permissions (storage read/write, fine/coarse location)
        // share one message, and any unmatched permission gets the generic text.
        switch (perm) {
            case Manifest.permission.CAMERA:
                text = StringFacade.getString(R.string.permission_camera_go_settings);
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                text = StringFacade.getString(R.string.permission_storage_go_settings);
                break;
            case Manifest.permission.RECORD_AUDIO:
                // Devices below API 23 (M) get a separate recording message.
                text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? StringFacade.getString(R.string.permission_record_go_settings) : StringFacade.getString(R.string.permission_record_go_settings_low_ver);
                break;
            case Manifest.permission.READ_CONTACTS:
                text = StringFacade.getString(R.string.permission_contacts_go_settings);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                text = StringFacade.getString(R.string.permission_location_go_settings);
                break;
            case "android.permission.POST_NOTIFICATIONS":
                text = StringFacade.getString(R.string.permission_notification_go_settings);
                break;
            case Manifest.permission.ACTIVITY_RECOGNITION:
                text = StringFacade.getString(R.string.permission_activity_recognition_go_settings);
                break;
            case "android.permission.READ_MEDIA_IMAGES":
                text = StringFacade.getString(R.string.permission_images_and_video_toast);
                break;
            case "xunmeng.permission.READ_EXTERNAL_ALL_MEDIA":
                text = StringFacade.getString(R.string.permission_all_media_toast);
                break;
            default:
                text = StringFacade.getString(R.string.permission_default_go_settings);
                break;
        }
        return text;
    }

    /**
     * Returns a per-permission override from the usable config. specificMap is used when the
     * config's prebuilt intent resolves; otherwise appDetailMap is used. The result may be null
     * when the chosen map lacks perm, and the caller treats null like empty.
     */
    private String getCustomText(String perm) {
        PermissionSettingsConfig config = findUsableConfig();
        if (config == null) {
            return "";
        }

        // If the intent resolves but specificMap is null, the appDetailMap branch is still tried.
        if (isIntentResolvable(config.intent) && config.specificMap != null) {
            return config.specificMap.get(perm);
        }
        if (config.appDetailMap != null) {
            return config.appDetailMap.get(perm);
        }
        return "";
    }

    /**
     * Preference order is the first config whose cached intent resolves to an exported activity,
     * then the first config with non-empty appDetailMap text, then null. For example, the list
     * [unresolvable intent with text, resolvable intent without text] yields the second entry.
     */
    private PermissionSettingsConfig findUsableConfig() {
        List<PermissionSettingsConfig> configs = parseConfigs();
        if (configs == null || configs.isEmpty()) {
            return null;
        }
        // 先找能跳转的
        for (PermissionSettingsConfig config : configs) {
            if (isIntentResolvable(config.intent)) {
                return config;
            }
        }
        // 找展示文案的
        for (PermissionSettingsConfig config : configs) {
            if (config.appDetailMap == null || config.appDetailMap.isEmpty()) {
                continue;
            }
            return config;
        }
        return null;
    }

    /**
     * Builds this device's config list once and caches it, so later calls return the same list
     * instance. It parses the remote JSON, merges the built-in defaults, and picks the key
     * matching this device. It then keeps only that key's entries within their SDK range and
     * attaches a built intent to each.
     */
    private synchronized List<PermissionSettingsConfig> parseConfigs() {
        // The application is needed only for the package name passed to the built-in defaults.
        Application app = PddActivityThread.getApplication();
        if (configs != null) {
            return configs;
        }
        // Assigned before parsing, so when nothing matches the cache is an empty list rather than
        // null. The parse is then not repeated until loadConfig clears it.
        configs = new LinkedList<>();

        // 拿到线上配置
        Map<String, List<PermissionSettingsConfig>> configMap = null;
        List<PermissionSettingsConfig> customConfigList = null;
        if (!TextUtils.isEmpty(configJson)) {
            // A JsonParseException is logged and treated as an absent value, which leaves only the
            // built-in defaults.
            try {
                Type type = new TypeToken<HashMap<String, List<PermissionSettingsConfig>>>(){}.getType();
                configMap = JSONFormatUtils.getGson().fromJson(configJson, type);
            } catch (JsonParseException e) {
                Logger2.i(TAG, e);
            }
        }
        // 加上SDK配置
        Map<String, List<PermissionSettingsConfig>>  systemConfig  = buildManufacturerConfigs(SafeCollections.getPackageName(app));
        // Remote entries win per key. Default keys present remotely are removed first so that
        // putAll cannot overwrite them, and defaults the remote map lacks are added. For example,
        // remote {k:[a]}, where k is also a default key, gives k:[a] plus the other four default
        // lists.
        if (configMap == null) {
            configMap = systemConfig;
        } else {
            for (String key : configMap.keySet()) {
                systemConfig.remove(key);
            }
            configMap.putAll(systemConfig);
        }

        // Any key may set customConfigList, and when several keys match, the one iterated last
        // wins. Parsed remote JSON is a HashMap, whose iteration order is not defined; the
        // defaults alone form a LinkedHashMap.
        for (Map.Entry<String, List<PermissionSettingsConfig>> entry : configMap.entrySet()) {
            String key = entry.getKey();
            // Labeled block. The three special keys decide by their own ROM check and break b to
            // skip the generic manufacturer comparison, while every other key falls through to it.
            // The third special case ignores Build.MANUFACTURER entirely.
            b: {
                switch (key) {
                    case "xiaomi":
                        if (SafeCollections.equalsIgnoreCase(key, Build.MANUFACTURER) || RomChecker.isMiui()) {
                            customConfigList = entry.getValue();
                        }
                        break b;
                    case "huawei":
                        if (SafeCollections.equalsIgnoreCase(key, Build.MANUFACTURER) || RomOsCompat.isHuaweiRom()) {
                            customConfigList = entry.getValue();
                        }
                        break b;
                    case "meizu":
                        if (FlymeUtils.isFlyme()) {
                            customConfigList = entry.getValue();
                        }
                        break b;
                    default:
                        break;
                }

                // Generic match: the key equals Build.MANUFACTURER, ignoring case.
                if (!TextUtils.isEmpty(key) && SafeCollections.equalsIgnoreCase(key, Build.MANUFACTURER)) {
                    customConfigList = entry.getValue();
                }
            }
        }

        if (customConfigList != null) {
            for (PermissionSettingsConfig config : customConfigList) {
                // Null elements, which the JSON can contain, are skipped.
                if (config == null) {
                    continue;
                }
                // Zero means no bound on that side. For example, minSdk 23 with maxSdk 0 skips the
                // entry on an API 22 device and keeps it on API 34.
                if (config.minSdk != 0 && Build.VERSION.SDK_INT < config.minSdk) {
                    continue;
                }
                if (config.maxSdk != 0 && Build.VERSION.SDK_INT > config.maxSdk) {
                    continue;
                }
                // Each kept config is mutated to hold a prebuilt Intent, which is null when
                // intentParams is null. isIntentResolvable checks this Intent during the text
                // lookup.
                config.intent = buildIntent(config.intentParams);
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * Launches the first config whose intent resolves and starts, otherwise opens the app-details
     * page. perm only adds the extras from attachPermissionExtra, and requestCode is used only on
     * the startActivityForResult path.
     */
    public void jumpToSettings(String perm, int requestCode) {
        List<PermissionSettingsConfig> list = parseConfigs();
        if (list != null && SafeCollections.size(list) > 0) {
            for (PermissionSettingsConfig config : list) {
                // Skips a config with no params, or with no action and no complete
                // package-plus-class pair, since buildIntent would give such an Intent no target.
                if (config.intentParams == null || (TextUtils.isEmpty(config.intentParams.action) && (TextUtils.isEmpty(config.intentParams.cmpPkg) || TextUtils.isEmpty(config.intentParams.cmpCls)))) {
                    continue;
                }
                // A false return, meaning the intent was unresolvable or the start threw, moves on
                // to the next config in list order.
                if (tryStartIntent(config.intentParams, perm, requestCode)) {
                    return;
                }
            }
        }
        openAppDetailSettings(perm, requestCode);
    }

    /**
     * Shows a non-cancelable prompt only over an Activity that is not finishing; other contexts
     * are ignored silently. A non-empty dialogMessage replaces the default text and is rendered as
     * HTML. Empty confirmText or btnText falls back to the built-in labels.
     */
    public void showSettingsDialog(final Context context, final String permission, String dialogMessage, String confirmText, String btnText, final PermissionManager.ResultCallBack resultCallback) {
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return;
            }

            CharSequence message = getInstance().getGoSettingsText(permission);
            if (!TextUtils.isEmpty(dialogMessage)) {
                message = Html.fromHtml(dialogMessage);
            }
            // Contacts requests are also tracked: trackImpression gets (true, true) on show,
            // (false, false) on close and (false, true) on confirm.
            final boolean isContacts = SafeCollections.stringEquals(permission, Manifest.permission.READ_CONTACTS);
            // Shared by the negative and neutral buttons. It reports false, tracks contacts, and
            // dismisses the host activity when it is a PermissionRequestActivity.
            View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                    if (isContacts) {
                        PermissionTracker.trackImpression(context, false, false);
                    }
                    if (activity instanceof PermissionRequestActivity) {
                        PermissionActivityCompat.dismiss(activity);
                    }
                }
            };
            AlertDialogHelper.newBuilder(context)
                    .setMessage(message)
                    .setAbStyle(true)
                    .setFooterText(TextUtils.isEmpty(btnText) ? "取消" : btnText)
                    .setSubtitle(TextUtils.isEmpty(confirmText) ? "设置" : confirmText)
                    .setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (resultCallback != null) {
                                resultCallback.onResult(true);
                            }
                            if (isContacts) {
                                PermissionTracker.trackImpression(context, false, true);
                            }
                            // Notification permission goes to NotificationUtils. Everything else
                            // calls jumpToSettings with a null permission, so
                            // attachPermissionExtra adds nothing, and requestCode is -1.
                            if ("android.permission.POST_NOTIFICATIONS".equals(permission)) {
                                NotificationUtils.openSettings(context);
                            } else {
                                jumpToSettings(null, -1);
                            }

                            if (activity instanceof PermissionRequestActivity) {
                                PermissionActivityCompat.dismiss(activity);
                            }
                        }
                    })
                    .setNegativeListener(closeListener)
                    .setNeutralListener(closeListener)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .show();
            // Tracked after show() has been called.
            if (isContacts) {
                PermissionTracker.trackImpression(context, true, true);
            }
        }
    }

    /**
     * True only when an activity matches under MATCH_DEFAULT_ONLY and that activity is exported,
     * so a target that exists but is not exported counts as unresolvable. A null intent, as on
     * configs without intentParams, returns false.
     */
    private boolean isIntentResolvable(Intent intent) {
        if (intent == null) {
            return false;
        }
        PackageManager packageManager = PddActivityThread.getApplication().getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            return false;
        }
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        if (activityInfo == null || !activityInfo.exported) {
            return false;
        }
        return true;
    }

    /**
     * Adds extras only when all four checks hold: the RomOsUtil check passes, the API level is 34
     * (UPSIDE_DOWN_CAKE) or higher, perm is non-empty, and the PermissionAbUtil flag is on. perm
     * goes in as a one-element string list under permissionList, together with isGetPermission set
     * to true.
     */
    private void attachPermissionExtra(Intent intent, String perm){
        // pass the requested permission on to the ROM's settings page
        if (RomOsUtil.isColorOs()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && !TextUtils.isEmpty(perm)
                && PermissionAbUtil.isColorOsPermissionOptEnabled()
                ) {

            Bundle bundle = new Bundle();
            ArrayList<String> permList = new ArrayList<>();
            permList.add(perm);
            bundle.putStringArrayList("permissionList", permList);
            intent.putExtras(bundle);
            intent.putExtra("isGetPermission", true);
        }
    }

    /**
     * Builds a fresh Intent instead of reusing config.intent, so the per-call extras never stick
     * to the cached one. Returns true only when the intent resolved and the start call did not
     * throw. Any exception is logged and reported as false.
     */
    private boolean tryStartIntent(PermissionSettingsConfig.IntentParams intentParams, String perm, int requestCode) {

        Application app = PddActivityThread.getApplication();
        Intent intent = buildIntent(intentParams);
        attachPermissionExtra(intent,perm);
        try {
            if (isIntentResolvable(intent)) {
                // When the context is an Activity, startActivityForResult is used. Otherwise the
                // start comes from the Application context, which needs FLAG_ACTIVITY_NEW_TASK.
                if ((Object) app instanceof Activity) {
                    ((Activity) (Object) app).startActivityForResult(intent, requestCode);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SensitiveApiGuard.startActivitySafe(app, intent);
                }
                return true;
            }
        } catch (Exception e) {
            Logger2.i(TAG, e);
        }
        return false;
    }

    /**
     * Final fallback: the system app-details page for this package, addressed by a package URI
     * such as package:com.example.app. A launch failure is logged and reported as an event instead
     * of propagating.
     */
    public void openAppDetailSettings(String perm, int requestCode) {
        Application app = PddActivityThread.getApplication();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        attachPermissionExtra(intent,perm);
        intent.setData(Uri.parse("package:" + SafeCollections.getPackageName(app)));
        try {
            if ((Object) app instanceof Activity) {
                ((Activity) (Object) app).startActivityForResult(intent, requestCode);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SensitiveApiGuard.startActivitySafe(app, intent);
            }
        } catch (Exception e) {
            Logger2.e(TAG, "rom does not support go settings directly!");
            NoopUtils.reportEvent(app, StringFacade.getString(R.string.permission_can_not_go_settings));
        }
    }

    /**
     * Built-in defaults keyed by manufacturer name, with five keys. The LinkedHashMap keeps key
     * order, and each list's order is the order in which jumpToSettings tries its entries. pkg is
     * this app's package, placed in the extras of each entry that has intent params.
     */
    private static Map<String, List<PermissionSettingsConfig>> buildManufacturerConfigs(String pkg) {
        Map<String, List<PermissionSettingsConfig>> map = new LinkedHashMap<>();
        List<PermissionSettingsConfig> list = new ArrayList<>();
        list.add(createMiuiEditorConfig(pkg, "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
        list.add(createMiuiEditorConfig(pkg, "com.miui.permcenter.permissions.PermissionsEditorActivity"));
        SafeCollections.put(map, "xiaomi", list);

        list = new ArrayList<>();
        list.add(createHuaweiSingleAppConfig(pkg));
        list.add(createHuaweiConfig(pkg));
        SafeCollections.put(map, "huawei", list);

        list = new ArrayList<>();
        list.add(createOppoConfig(pkg));
        list.add(createOppoAllPermissionConfig(pkg));
        list.add(createOppoTopConfig(pkg));
        SafeCollections.put(map, "oppo", list);

        list = new ArrayList<>();
        list.add(createVivoConfig(pkg));
        SafeCollections.put(map, "vivo", list);

        list = new ArrayList<>();
        list.add(createMeizuConfig(pkg));
        SafeCollections.put(map, "meizu", list);

        return map;
    }

    /**
     * Uses one action and one component package with a different class path per call, so the two
     * calls above give two alternatives tried in order. minSdk 23 with maxSdk Integer.MAX_VALUE
     * keeps the entry on API 23 and higher.
     */
    private static PermissionSettingsConfig createMiuiEditorConfig(String pkg, String path) {
        PermissionSettingsConfig netEditorConfig = new PermissionSettingsConfig();
        netEditorConfig.minSdk = Build.VERSION_CODES.M;
        netEditorConfig.maxSdk = Integer.MAX_VALUE;
        PermissionSettingsConfig.IntentParams params = new PermissionSettingsConfig.IntentParams();
        params.action = "miui.intentParams.action.APP_PERM_EDITOR";
        params.cmpPkg = "com.miui.securitycenter";
        params.cmpCls = path;
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("extra_pkgname", pkg);
        params.extra = extras;
        netEditorConfig.intentParams = params;
        return netEditorConfig;
    }

    /**
     * Intent with no action. buildIntent still sets a component because both package and class are
     * given.
     */
    private static PermissionSettingsConfig createHuaweiConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = Build.VERSION_CODES.M;
        config.maxSdk = Integer.MAX_VALUE;
        PermissionSettingsConfig.IntentParams params = new PermissionSettingsConfig.IntentParams();
        params.cmpPkg = "com.huawei.systemmanager";
        params.cmpCls = "com.huawei.permissionmanager.ui.MainActivity";
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("packageName", pkg);
        params.extra = extras;
        config.intentParams = params;
        return config;
    }

    /**
     * Added before the other entry of its key in buildManufacturerConfigs, so jumpToSettings tries
     * it first.
     */
    private static PermissionSettingsConfig createHuaweiSingleAppConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = Build.VERSION_CODES.M;
        config.maxSdk = Integer.MAX_VALUE;
        PermissionSettingsConfig.IntentParams params = new PermissionSettingsConfig.IntentParams();
        params.cmpPkg = "com.huawei.systemmanager";
        params.cmpCls = "com.huawei.permissionmanager.ui.SingleAppActivity";
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("packageName", pkg);
        params.extra = extras;
        config.intentParams = params;
        return config;
    }

    /**
     * First of its key's three entries. It shares its package with the third entry but targets a
     * different activity.
     */
    private static PermissionSettingsConfig createOppoConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = Build.VERSION_CODES.M;
        config.maxSdk = Integer.MAX_VALUE;
        PermissionSettingsConfig.IntentParams params = new PermissionSettingsConfig.IntentParams();
        params.cmpPkg = "com.coloros.safecenter";
        params.cmpCls = "com.coloros.safecenter.permission.PermissionManagerActivity";
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("packageName", pkg);
        params.extra = extras;
        config.intentParams = params;
        return config;
    }

    /**
     * Second entry of its key. It uses a different package from the other two, so it can still
     * resolve when their package's activities do not.
     */
    private static PermissionSettingsConfig createOppoAllPermissionConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = Build.VERSION_CODES.M;
        config.maxSdk = Integer.MAX_VALUE;
        PermissionSettingsConfig.IntentParams params = new PermissionSettingsConfig.IntentParams();
        params.cmpPkg = "com.coloros.securitypermission";
        params.cmpCls = "com.coloros.securitypermission.permission.PermissionAppAllPermissionActivity";
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("packageName", pkg);
        params.extra = extras;
        config.intentParams = params;
        return config;
    }

    /**
     * Third entry of its key, tried only after the two above fail to resolve or start.
     */
    private static PermissionSettingsConfig createOppoTopConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = Build.VERSION_CODES.M;
        config.maxSdk = Integer.MAX_VALUE;
        PermissionSettingsConfig.IntentParams params = new PermissionSettingsConfig.IntentParams();
        params.cmpPkg = "com.coloros.safecenter";
        params.cmpCls = "com.coloros.privacypermissionsentry.PermissionTopActivity";
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("packageName", pkg);
        params.extra = extras;
        config.intentParams = params;
        return config;
    }


    /**
     * Text-only config with no intentParams. parseConfigs therefore gives it a null intent,
     * jumpToSettings skips it, and findUsableConfig can pick it only for its appDetailMap. Storage
     * read and write share one message.
     */
    private static PermissionSettingsConfig createVivoConfig(String pkg) {
        PermissionSettingsConfig vivoAppDetailConfig = new PermissionSettingsConfig();
        vivoAppDetailConfig.minSdk = Build.VERSION_CODES.M;
        vivoAppDetailConfig.maxSdk = Integer.MAX_VALUE;
        // do not need to use intent to jump

        Map<String, String> appDetailMap = new HashMap<>();
        SafeCollections.put(appDetailMap, Manifest.permission.READ_EXTERNAL_STORAGE, "请在设备的“权限-存储”选项中，允许Acme访问你的相册");
        SafeCollections.put(appDetailMap, Manifest.permission.WRITE_EXTERNAL_STORAGE, "请在设备的“权限-存储”选项中，允许Acme访问你的相册");
        SafeCollections.put(appDetailMap, Manifest.permission.CAMERA, "请在设备的“权限-相机”选项中，允许Acme访问你的相机");
        SafeCollections.put(appDetailMap, Manifest.permission.RECORD_AUDIO, "请在设备的“权限-麦克风”选项中，允许Acme访问你的麦克风");
        vivoAppDetailConfig.appDetailMap = appDetailMap;
        return vivoAppDetailConfig;
    }

    /**
     * Intent with an action only and no component. It launches only if some exported activity
     * resolves that action.
     */
    private static PermissionSettingsConfig createMeizuConfig(String pkg) {
        PermissionSettingsConfig meizuAppDetailConfig = new PermissionSettingsConfig();
        meizuAppDetailConfig.minSdk = Build.VERSION_CODES.M;
        meizuAppDetailConfig.maxSdk = Integer.MAX_VALUE;
        PermissionSettingsConfig.IntentParams params = new PermissionSettingsConfig.IntentParams();
        params.action = "com.meizu.safe.security.SHOW_APPSEC";
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("packageName", pkg);
        params.extra = extras;
        meizuAppDetailConfig.intentParams = params;
        return meizuAppDetailConfig;
    }

    /**
     * Maps params to an Intent. The action is set only if non-empty, the component only if both
     * package and class are non-empty (either alone is ignored), and each extra is added as a
     * String. Null params give null, and a params object with nothing set gives a bare Intent.
     */
    private static Intent buildIntent(PermissionSettingsConfig.IntentParams intentParams) {
        if (intentParams == null) {
            return null;
        }
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(intentParams.action)) {
            intent.setAction(intentParams.action);
        }
        if (!TextUtils.isEmpty(intentParams.cmpPkg) && !TextUtils.isEmpty(intentParams.cmpCls)) {
            intent.setComponent(new ComponentName(intentParams.cmpPkg, intentParams.cmpCls));
        }
        if (intentParams.extra != null && !intentParams.extra.isEmpty()) {
            for (String key : intentParams.extra.keySet()) {
                intent.putExtra(key, intentParams.extra.get(key));
            }
        }
        return intent;
    }
}
