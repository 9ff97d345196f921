/*
 * Decides whether a named task is enabled by combining a low-end-device experiment, a remote
 * flow-control switch, the SDK level and task settings parsed from remote config JSON. The
 * singleton constructor parses the config once into the static task map. Only the id
 * "minos_base_one" is recognised; it becomes a BaseOneTask initialised with its "param" object.
 * isTaskEnabled checks the low-end result first, then the switch, then the SDK level, and only
 * then the map.
 */
package com.valdanor.pinduoduo.minos;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeMap;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.basekit.util.JsonUtil;
import com.valdanor.pinduoduo.minos.lowend.LowEndResolver;
import com.valdanor.pinduoduo.minos.lowend.LowEndResult;

import java.util.HashMap;

public class Minos {
    private static volatile Minos instance;
    /**
     * Parsed once when the class loads, so later experiment changes are not picked up;
     * isTaskEnabled skips this check when it is null.
     */
    private static LowEndDeviceExp lowEndExp = JsonUtil.fromJson(AbTest.getInstance().getExpValue("minos_low_end_exp", ""), LowEndDeviceExp.class);
    /**
     * Stays null when the switch is off or the config string is empty, because both cases return
     * before it is assigned.
     */
    private static HashMap<String, MinosTask> tasks;

    private static class LowEndDeviceExp {
        public static final String DEFAULT = "default";
        @SerializedName("low_end_task_id")
        private String lowEndTaskId = "default";

        public String getLowEndTaskId() {
            return this.lowEndTaskId;
        }
    }

    public static Minos getInstance() {
        if (instance == null) {
            synchronized (Minos.class) {
                if (instance == null) {
                    instance = new Minos();
                }
            }
        }
        return instance;
    }

    private Minos() {
        Logger.i("Minos", "minos init");
        if (!RemoteConfig.instance().isFlowControl("minos_ab_switch_0564", false)) {
            Logger.i("Minos", "minos ab switch is false");
            return;
        }
        String taskInfo = RemoteConfig.instance().get("minos.minos_task_info", "");
        if (TextUtils.isEmpty(taskInfo)) {
            Logger.i("Minos", "minos key task info is empty");
            return;
        }
        Logger.i("Minos", "param is " + taskInfo);
        try {
            // Assigned before parsing, so malformed JSON leaves an empty map rather than null.
            tasks = new HashMap<>();
            JsonObject taskInfoJson = new JsonParser().parse(taskInfo).getAsJsonObject();
            if (taskInfoJson.isJsonNull() || taskInfoJson.get("tasks") == null || !taskInfoJson.get("tasks").isJsonArray()) {
                Logger.e("Minos", "param tasks not exist");
                return;
            }
            JsonArray taskArray = taskInfoJson.get("tasks").getAsJsonArray();
            if (taskArray.size() > 0) {
                for (int i = 0; i < taskArray.size(); i++) {
                    if (taskArray.get(i).isJsonNull()) {
                        Logger.e("Minos", "null task, indexl is " + i);
                    } else {
                        JsonObject taskJson = taskArray.get(i).getAsJsonObject();
                        if (taskJson.get("id") == null) {
                            Logger.e("Minos", "task id not exist");
                        } else if (TextUtils.equals(taskJson.get("id").getAsString(), "minos_base_one")) {
                            if (taskJson.get("param") == null) {
                                Logger.e("Minos", "task param not exist");
                            } else {
                                tasks.put("minos_base_one", new BaseOneTask());
                                // The put comes before init, so if the param is not an object or
                                // init throws, the entry stays in the map and the catch below
                                // skips all remaining array entries.
                                tasks.get("minos_base_one").init(taskJson.get("param").getAsJsonObject());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("Minos", "minos:json parse error", e);
        }
    }

    public boolean isTaskEnabled(String taskId) {
        LowEndDeviceExp lowEndDeviceExp = lowEndExp;
        // Any result other than Unknown decides the answer by itself. For example, True returns
        // true even when the flow-control switch is off.
        if (lowEndDeviceExp != null && TextUtils.equals("default", lowEndDeviceExp.getLowEndTaskId())) {
            LowEndResult lowEndResult = LowEndResolver.resolve(lowEndExp.getLowEndTaskId());
            if (lowEndResult != LowEndResult.Unknown) {
                return lowEndResult == LowEndResult.True;
            }
            Logger.i("Minos", "low end unknown, will use default low end");
        }
        if (!RemoteConfig.instance().isFlowControl("minos_ab_switch_0564", false)) {
            Logger.i("Minos", "minos ab switch is false");
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            HashMap<String, MinosTask> hashMap = tasks;
            if (hashMap == null || !hashMap.containsKey(taskId)) {
                return false;
            }
            // The containsKey check above guarantees an entry exists before the task's own
            // isEnabled is asked.
            return ((MinosTask) SafeMap.get(tasks, taskId)).isEnabled();
        }
    }
}
