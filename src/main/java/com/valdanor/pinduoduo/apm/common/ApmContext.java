/*
 * Process-wide singleton holding the monitoring setup for the running app: the Application, its
 * environment config, the process name and start time, a files directory and a launch id. Setup
 * runs in two stages: initCore stores the fields, installs the logger, registers the activity
 * lifecycle hook and marks the context initialised, then startInitTasks runs slower lookups on the
 * APM worker thread. The lifecycle hook keeps counts of started and resumed activities, which the
 * foreground checks read, and forwards each event to registered listeners. Getters such as
 * isMainProcess read application directly, so init must run before them.
 */
package com.valdanor.pinduoduo.apm.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.apm.common.interfaces.ActivityLifecycleCallback;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.SoUuidUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApmContext {
  /**
   * Volatile so the double-checked locking in getInstance never hands out a half-built object.
   */
  private static volatile ApmContext instance;

  private Application application;
  private ApmEnvironment config;
  /**
   * Set by requestSoUuidUpdate and cleared by flushPendingSoUuid inside the init task.
   */
  private volatile boolean pendingSoUuidUpdate = false; // SO_UUID 是否待更新
  /**
   * Taken from SystemClock.elapsedRealtime, not wall time; SystemUtils uses it only below API 24.
   */
  private long processStartTime;
  private String processName;
  /**
   * Filled lazily, either by getProcessNames or by the init task, and not refreshed afterwards.
   */
  private volatile Set<String> processNames;
  /**
   * Cache for parseProcessSuffix; once filled it is never recomputed.
   */
  private String processSuffix;
  private long startupTime;
  /**
   * -1 means not loaded yet; after loading it holds the wall-clock millis stored by the previous
   * start, or 0 if none was stored.
   */
  private long lastProcessStartTime = -1L;
  private String papmDirectory;
  /**
   * Volatile because ensureLaunchId checks it outside its lock and may run on several threads.
   */
  private volatile String launchId;

  /**
   * Changed only by lifecycleCallback: startedActivities rises on start and falls on stop, so it
   * counts activities currently started, while the created and resumed counts only grow.
   */
  private int startedActivities = 0;
  private int createdActivities = 0;
  private int resumedActivities = 0;

  private boolean initialized = false;
  /**
   * True from onActivityResumed until the next onActivityPaused.
   */
  private boolean resumed;
  /**
   * Weak so remembering the last resumed activity does not keep it from being collected.
   */
  private WeakReference<Activity> resumedActivity;
  private HashSet<ActivityLifecycleCallback> lifecycleListeners = new HashSet<>();

  private ApmContext() {
  }

  public static ApmContext getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (ApmContext.class) {
      if (instance != null) {
        return instance;
      }
      instance = new ApmContext();
      return instance;
    }
  }

  /**
   * Overloads chain down: the process name defaults to DeviceUtil2's lookup, then the start time
   * defaults to the current elapsedRealtime.
   */
  public void init(Application application, ApmEnvironment config) {
    init(application, DeviceUtil2.getProcessName(application), config);
  }

  public void init(Application application, String processName, ApmEnvironment config) {
    init(application, processName, config, SystemClock.elapsedRealtime());
  }

  public void init(
      Application application, String processName, ApmEnvironment config, long processStartTime) {
    // initCore must come first because the background task reads config and application.
    initCore(application, processName, config, processStartTime);
    startInitTasks();
  }

  public void initCore(
      Application application, String processName, ApmEnvironment config, long processStartTime) {
    this.application = application;
    this.processName = processName;
    this.config = config;
    this.processStartTime = processStartTime;

    // Installed first so every later step, including the background task, can log.
    ApmLogger.setLogger(config.getLogger());
    // Only events after this call are seen, so activities already started before init are not
    // counted.
    application.registerActivityLifecycleCallbacks(lifecycleCallback);
    // Depends on application and config, both set just above.
    initPapmDirectory();
    startupTime = config.getCurrentTimeMillis();
    initialized = true;
    this.config.flushLogs();
  }

  public void startInitTasks() {
    try {
      // Each step has its own try, so a failure in one still lets the later steps run.
      ApmThreadManager.getInstance()
          .execute(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    ensureLaunchId();
                  } catch (Throwable e) {
                    ApmLogger.error(TAG, "init process id error.", e);
                  }
                  try {
                    ApmThreadManager.getInstance().getWorkHandler();
                  } catch (Throwable e) {
                    ApmLogger.error(TAG, "init task error.1.", e);
                  }
                  try {
                    // Skips the query if getProcessNames already filled the set on another thread.
                    if (processNames == null) {
                      processNames = queryProcessNames();
                    }
                  } catch (Throwable e) {
                    ApmLogger.error(TAG, "init task error.2.", e);
                  }
                  try {
                    loadLastProcessStartTime();
                  } catch (Throwable e) {
                    ApmLogger.error(TAG, "init task error.3.", e);
                  }
                  try {
                    boolean isAnrEnabled = getConfig() != null && getConfig().isAnrEnabled();
                    // With ANR enabled, the APK SO UUID map is cached 3000 ms later on the work
                    // handler.
                    if (isAnrEnabled) {
                      ApmThreadManager.getInstance().getWorkHandler()
                              .postDelayed(
                                      "Papm#CacheApkSoUuidMap",
                                      () -> SoUuidUtil.cacheApkSoUuidMap(),
                                      3000);
                    }
                    // Runs whether or not ANR is enabled; flushPendingSoUuid picks the path
                    // itself.
                    flushPendingSoUuid();
                  } catch (Throwable e) {
                    ApmLogger.error(TAG, "init task error.4.", e);
                  }
                }
              });
    } catch (Throwable e) {
      // Only a failure to submit the task lands here; errors inside the task are logged above.
      ApmLogger.debug(TAG, "init error.", e);
    }
  }

  /**
   * Example: filesDir "/data/user/0/pkg/files" with session "abc" gives
   * "/data/user/0/pkg/files/abc/papm"; session "/abc/" gives the same, and an empty session gives
   * "/data/user/0/pkg/files/papm".
   */
  private void initPapmDirectory() {
    try {
      if (config == null) {
        ApmLogger.warn(TAG, "it is not possible");
        return;
      }
      StringBuilder builder = new StringBuilder();
      builder.append(application.getFilesDir());
      String sessionId = config.getSessionId();
      if (!TextUtils.isEmpty(sessionId)) {
        if (!sessionId.startsWith("/")) {
          builder.append(File.separator);
        }
        builder.append(sessionId);
        if (!sessionId.endsWith("/")) {
          builder.append(File.separator);
        }
      } else {
        builder.append(File.separator);
      }
      builder.append("papm");
      papmDirectory = builder.toString();
    } catch (Throwable e) {
      // Fallback path built from the package name alone, ignoring the session id.
      String file = "/data/user/0/" + application.getPackageName() + "/files/papm".replace("/", File.separator);
      papmDirectory = file;
    }
  }

  public String getLaunchId() {
    ensureLaunchId();
    return launchId;
  }

  /**
   * the launch id has not been created, so we create one
   */
  private void ensureLaunchId() {
    // Double-checked so concurrent callers create only one id for the process.
    if (TextUtils.isEmpty(launchId)) {
      synchronized (this) {
        if (TextUtils.isEmpty(launchId)) {
          launchId = DeviceUtil2.generateLaunchId();
        }
      }
    }
  }

  /**
   * Returns a new mutable map each call; a null id is stored as "", and any exception leaves the
   * map empty.
   */
  public Map<String, String> getCommonOtherData() {
    Map<String, String> otherData = new HashMap<>();
    try {
      String launchId = getLaunchId();
      otherData.put("apm_launchId", launchId == null ? "" : launchId);
    } catch (Exception e) {
      ApmLogger.warn(TAG, "getCommonOtherData error!", e);
    }
    return otherData;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public Application getApplication() {
    return application;
  }

  public ApmEnvironment getConfig() {
    return config;
  }

  /**
   * Same object as getConfig and getAppInfoProvider.
   */
  public ApmEnvironment getEnvironment() {
    return config;
  }

  /**
   * The environment also answers for the app: version, channel, user and upload options.
   */
  public ApmEnvironment getAppInfoProvider() {
    return config;
  }

  public String getProcessName() {
    return processName == null ? "" : processName;
  }

  public String getProcessSuffix() {
    // Because the fallback "main" is non-empty, the first computed value is always cached, even
    // for an empty process name.
    if (!TextUtils.isEmpty(processSuffix)) {
      return processSuffix;
    }
    processSuffix = parseProcessSuffix(getProcessName());
    return processSuffix;
  }

  /**
   * Example: "com.app:push" gives "push"; "com.app" or an empty name gives "main".
   */
  public String parseProcessSuffix(String processName) {
    if (TextUtils.isEmpty(processName) || !processName.contains(":")) {
      return "main";
    }
    return SafeIndexUtils.safeSubstring(processName, SafeCollections.indexOf(processName, ":") + 1);
  }

  public long getStartupTime() {
    return startupTime;
  }

  public long getProcessStartTime() {
    // From API 24 the system's own start time is used and the stored value is ignored.
    return SystemUtils.getProcessStartElapsedRealtime(processStartTime);
  }

  public boolean isMainProcess() {
    // The main process is the one whose name equals the package name; this throws if init has not
    // set application.
    return SafeCollections.safeEquals(processName, application.getPackageName());
  }

  /**
   * Not synchronized: two threads may both query, and the last write wins; the set reflects
   * running processes only at that moment.
   */
  public Set<String> getProcessNames() {
    if (processNames == null) {
      processNames = queryProcessNames();
    }
    return processNames;
  }

  /**
   * Returns an empty set, never null, when the service or the process list is unavailable.
   */
  private Set<String> queryProcessNames() {
    Set<String> processNames = new HashSet<>();
    ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(application, Context.ACTIVITY_SERVICE);
    if (am == null) {
      return processNames;
    }
    List<ActivityManager.RunningAppProcessInfo> processes = SensitiveApiGuard.getRunningAppProcesses(am);
    if ((processes == null) || processes.isEmpty()) {
      return processNames;
    }
    Iterator iterator = SafeCollections.iterator(processes);
    while (iterator.hasNext()) {
      processNames.add(((ActivityManager.RunningAppProcessInfo) iterator.next()).processName);
    }
    return processNames;
  }

  public SharedPreferences getDefaultPreferences() {
    return JsonSharedPreferences.getDefault();
  }

  public SharedPreferences getPreferences(String name) {
    return JsonSharedPreferences.getInstance(name);
  }

  public SharedPreferences getSharedPreferences() {
    return getDefaultPreferences();
  }

  /**
   * Extra info every report carries: the launch id plus the environment's extra params.
   */
  public Map<String, String> getCommonExtraInfo() {
    // The launch id goes in first, so an apm_launchId key in the environment's params overrides
    // it.
    Map<String, String> extraInfo = getCommonOtherData();
    try {
      Map<String, String> params = config == null ? null : config.getExtraParams();
      if (params != null) {
        extraInfo.putAll(params);
      }
    } catch (Throwable e) {
      ApmLogger.warn(TAG, "getCommonExtraInfo error!", e);
    }
    return extraInfo;
  }

  /**
   * Milliseconds since process start, using the same clock as getProcessStartTime.
   */
  public long getRunningTimeMillis() {
    return SystemClock.elapsedRealtime()
        - SystemUtils.getProcessStartElapsedRealtime(processStartTime);
  }

  public long getRunningTimeSeconds() {
    // Integer division truncates, for example 1999 ms gives 1.
    return (SystemClock.elapsedRealtime()
            - SystemUtils.getProcessStartElapsedRealtime(processStartTime))
        / 1000;
  }


  public boolean isResumed() {
    return resumed;
  }

  public Activity getResumedActivity() {
    WeakReference<Activity> ref = resumedActivity;
    return ref == null ? null : ref.get();
  }

  /**
   * True once the user has been shown an activity in this process.
   */
  public boolean getUserActionSign() {
    // resumedActivities never decreases, so this stays true after the first resume even once the
    // app goes to the background.
    return resumedActivities > 0;
  }

  public void addLifecycleListener(ActivityLifecycleCallback listener) {
    // avoid ConcurrentModificationException
    synchronized (lifecycleListeners) {
      lifecycleListeners.add(listener);
    }
  }

  public void removeLifecycleListener(ActivityLifecycleCallback listener) {
    synchronized (lifecycleListeners) {
      lifecycleListeners.remove(listener);
    }
  }

  /**
   * Caches unconditionally, unlike recordSoUuid, which acts only when ANR is enabled.
   */
  public void cacheSoUuid(String soName, String uuid) {
    SoUuidUtil.putSoUuid(soName, uuid);
  }

  public void recordSoUuid(String path, String soName, String uuid) {
    boolean isAnrEnabled = getConfig() != null && getConfig().isAnrEnabled();
    if (isAnrEnabled) {
      SoUuidUtil.recordSoUuid(path, soName, uuid);
    }
  }

  /**
   * Marks the SO_UUID map for an update; the next init task performs it once.
   */
  public void requestSoUuidUpdate() {
    pendingSoUuidUpdate = true;
  }

  private void flushPendingSoUuid() {
    // With ANR enabled the flush runs on the calling thread; otherwise the update task is posted
    // to the work handler. The flag is cleared on both paths.
    if (pendingSoUuidUpdate) {
      boolean isAnrEnabled = getConfig() != null && getConfig().isAnrEnabled();
      if (isAnrEnabled) {
        SoUuidUtil.flush();
      } else {
        ApmThreadManager.getInstance().getWorkHandler().post("Papm#updateSoUuidMap", SoUuidUtil.updateTask);
      }
      pendingSoUuidUpdate = false;
    }
  }

  public String getPapmDirectory() {
    return papmDirectory;
  }

  /**
   * 是否位于前台
   */
  public boolean isAppInForeground() {
    // Non-main processes ask DeviceUtil2; the main process decides from its own activity counts.
    if (!isMainProcess()) {
      return DeviceUtil2.isInForeground(getInstance().application);
    }
    // Any activity between start and stop counts as foreground.
    if (startedActivities > 0) {
      return true;
    }
    // If no activity has ever resumed and upload-on-wifi is set, the process still reports
    // foreground.
    if (resumedActivities == 0 && getConfig() != null && getConfig().isUploadOnWifi()) {
      return true;
    }
    return false;
  }

  public boolean isBackground() {
    return !isAppInForeground();
  }

  /**
   * Reads the previous start time once per process, then stores the current wall time for the next
   * launch.
   */
  private void loadLastProcessStartTime() {
    if (lastProcessStartTime != -1) {
      return;
    }
    synchronized (this) {
      if (lastProcessStartTime != -1) {
        return;
      }
      // A missing key yields 0, which then marks the value as loaded.
      lastProcessStartTime =
          getInstance().getDefaultPreferences().getLong("process_last_start_time", 0);
    }
    // Outside the lock, but a thread that finds the value already loaded returns before this
    // point, so only the thread that loaded it writes.
    getInstance()
        .getDefaultPreferences()
        .edit()
        .putLong("process_last_start_time", System.currentTimeMillis())
        .apply();
  }

  public boolean isExcludedProcess() {
    // A null name counts as excluded; otherwise matching is by name suffix, for example
    // "com.app:report".
    return processName == null
        || processName.endsWith("_jss")
        || processName.endsWith("report")
        || processName.endsWith("ps");
  }

  /**
   * Each event bumps its counter before notifying, so listeners see the new counts. Errors are
   * caught and logged, so a throwing listener skips the remaining listeners for that event without
   * reaching the framework.
   */
  ActivityLifecycleCallback lifecycleCallback =
      new ActivityLifecycleCallback() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
          try {
            createdActivities += 1;
            synchronized (lifecycleListeners) {
              for (ActivityLifecycleCallback listener : lifecycleListeners) {
                listener.onActivityCreated(activity, savedInstanceState);
              }
            }
          } catch (Exception e) {
            ApmLogger.warn(TAG, "onActivityCreate callback error!", e);
          }
        }

        @Override
        public void onActivityStarted(Activity activity) {
          try {
            startedActivities += 1;
            synchronized (lifecycleListeners) {
              for (ActivityLifecycleCallback listener : lifecycleListeners) {
                listener.onActivityStarted(activity);
              }
            }
          } catch (Exception e) {
            ApmLogger.warn(TAG, "onActivityStarted callback error!", e);
          }
        }

        @Override
        public void onActivityResumed(Activity activity) {
          try {
            resumedActivities += 1;
            resumed = true;
            // Replaced on every resume and not cleared on pause, so getResumedActivity may return
            // a paused activity.
            resumedActivity = new WeakReference<Activity>(activity);
            synchronized (lifecycleListeners) {
              for (ActivityLifecycleCallback listener : lifecycleListeners) {
                listener.onActivityResumed(activity);
              }
            }
          } catch (Exception e) {
            ApmLogger.warn(TAG, "onActivityResumed callback error!", e);
          }
        }

        @Override
        public void onActivityPaused(Activity activity) {
          try {
            resumed = false;
            synchronized (lifecycleListeners) {
              for (ActivityLifecycleCallback listener : lifecycleListeners) {
                listener.onActivityPaused(activity);
              }
            }
          } catch (Exception e) {
            ApmLogger.warn(TAG, "onActivityPaused callback error!", e);
          }
        }

        @Override
        public void onActivityStopped(Activity activity) {
          try {
            startedActivities -= 1;
            synchronized (lifecycleListeners) {
              for (ActivityLifecycleCallback listener : lifecycleListeners) {
                listener.onActivityStopped(activity);
              }
            }
          } catch (Exception e) {
            ApmLogger.warn(TAG, "onActivityStopped callback error!", e);
          }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
          try {
            synchronized (lifecycleListeners) {
              for (ActivityLifecycleCallback listener : lifecycleListeners) {
                listener.onActivitySaveInstanceState(activity, outState);
              }
            }
          } catch (Exception e) {
            ApmLogger.warn(TAG, "onActivitySaveInstanceState callback error!", e);
          }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
          try {
            synchronized (lifecycleListeners) {
              for (ActivityLifecycleCallback listener : lifecycleListeners) {
                listener.onActivityDestroyed(activity);
              }
            }
          } catch (Exception e) {
            ApmLogger.warn(TAG, "onActivityDestroyed callback error!", e);
          }
        }
      };

    private static final String TAG = "PAPM";
}
