/*
 * Supplies two experiment-driven values from the configuration service: a map from task type to
 * maximum wake-lock time, and an IPC buffer threshold. The map is filled lazily on first use under
 * the class lock, starting from built-in defaults that a non-empty parsed config map replaces
 * wholesale. The threshold is read once, then kept current by a config-change listener registered
 * during that first read.
 */
package com.valdanor.basiccomponent.titan;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.titan.util.NumberUtil;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.http.gmonitor.JsonHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TitanExperimentManager {
  public static final String TAG = "TitanExperimentManager";

  /**
   * Maps task type to maximum wake-lock time; it starts empty and is filled by the first
   * getWakelockMaxtimeMap call.
   */
  private static volatile HashMap<Integer, Integer> wakelockMaxtimeMap = new HashMap<>();


  public static synchronized HashMap<Integer, Integer> getWakelockMaxtimeMap() {
    // Initialization runs only while the map is empty. Afterwards the same map is returned without
    // rereading config, so later config changes are not picked up.
    if (wakelockMaxtimeMap.isEmpty()) {
      // default max wakelock time per task type
      SafeCollections.put(wakelockMaxtimeMap, 1, 300);
      SafeCollections.put(wakelockMaxtimeMap, 2, 150);
      SafeCollections.put(wakelockMaxtimeMap, 3, 150);
      SafeCollections.put(wakelockMaxtimeMap, 4, 500);
      SafeCollections.put(wakelockMaxtimeMap, 5, 300);
      SafeCollections.put(wakelockMaxtimeMap, 6, 300);
      SafeCollections.put(wakelockMaxtimeMap, 7, 150);
      SafeCollections.put(wakelockMaxtimeMap, 8, 500);
      // a non-empty config map replaces the defaults

      String configKeyStr = "titan.wakelock_time_map_6530";
      String configValueStr = ConfigServiceProxy.getInstance().getConfiguration(configKeyStr, "");
      Logger2.i(TAG, "getWakelockMaxtimeMap config value:" + configValueStr);
      if (!TextUtils.isEmpty(configValueStr)) {
        try {
          Type type = new TypeToken<HashMap<Integer, Integer>>() {
          }.getType();
          HashMap<Integer, Integer> configMap = JsonHelper.getGson().fromJson(configValueStr, type);
          // A null or empty parse keeps the defaults. A valid map replaces them entirely, so a
          // config holding only key 1 leaves types 2 through 8 with no entry.
          if (configMap != null && !configMap.isEmpty()) {
            wakelockMaxtimeMap = configMap;
          }
        } catch (Exception exception) {
          Logger2.e(TAG, "parse exp value error:" + exception);
        }
      }

      Logger2.i(TAG, "getWakelockMaxtimeMap init map:" + wakelockMaxtimeMap);
    }
    return wakelockMaxtimeMap;

  }

  /**
   * Starts at 0 and holds the threshold once the first getIPCBufferThresholdValue call has read
   * config.
   */
  private static volatile int ipcBufferThreshold = 0;
  private static final AtomicBoolean ipcBufferThresholdInited = new AtomicBoolean(false);
  private static String ipcBufferThresholdKey = "titan.ipcbuffer_threshold_6530";

  public static long getIPCBufferThresholdValue() {
    // compareAndSet lets only one caller perform the first read and register the listener. A
    // concurrent caller that loses the race may still get 0 if the winner has not yet stored the
    // value.
    if (ipcBufferThresholdInited.compareAndSet(false, true)) {
      // A missing config yields the string 102400; 100 is the second argument given to
      // NumberUtil.parseInt here and in the listener.
      ipcBufferThreshold = NumberUtil.parseInt(ConfigServiceProxy.getInstance().getConfiguration(ipcBufferThresholdKey,"102400"), 100);
      ConfigServiceProxy.getInstance().registerListener(ipcBufferThresholdKey, new ConfigChangeListener() {
        @Override
        public void onConfigChanged(String configKey, String prevValue, String currValue) {
          // The key check ignores notifications for other keys. Each matching change re-parses the
          // new value and overwrites the threshold that later calls return.
          if (TextUtils.equals(configKey, ipcBufferThresholdKey)) {
            ipcBufferThreshold = NumberUtil.parseInt(currValue, 100);
            Logger2.i(TAG, "update ipcbuffer threshold:%d", ipcBufferThreshold);
          }
        }
      });

    }
    // The stored int is widened to the long return type.
    return ipcBufferThreshold;
  }
}
