/*
 * Holds the batch-operation limit as shared static state and reads a check weight from remote
 * configuration on each call. The limit stays at 100 until updateMallSelectUpperLimit pulls it
 * from config, after which getBatchOpUpperLimit and getUpperLimitMessage report the refreshed
 * value.
 */
package com.valdanor.deliver.assignment.mall.config;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.Map;

public class MallConfig {

    /**
     * Read by the task presenter to cap how many receipt numbers may be selected at once.
     */
    private static int batchOpUpperLimit = 100;

    public static int getBatchOpUpperLimit() {
        return batchOpUpperLimit;
    }

    /**
     * 从配置更新批量操作上限
     */
    public static void updateMallSelectUpperLimit() {
        // The config lookup falls back to the string 100 when the key is unset, and 100 is also
        // passed to the parser as a second value for text that does not parse.
        batchOpUpperLimit = NumberParser.parseInt(
                ConfigServiceProxy.getInstance().getConfiguration("mall.batch_op_upper_limit", "100"),
                100);
        PLog.i("MallConfig", "updatesMallSelectUpperLimit: " + batchOpUpperLimit);
    }


    /**
     * 获取批量操作提示
     *
     * @return 批量操作上限提示
     */
    public static String getUpperLimitMessage() {
        return "批量操作不能超过" + batchOpUpperLimit + "单";
    }

    /**
     * 获取校验重量配置
     *
     * @return 校验重量
     */
    public static int getCheckWeight() {
        // Stays 5000 when the config is empty, fails to parse as a map of integers, lacks the
        // check_weight key, or throws; an exception is only logged.
        int checkWeight = 5000;
        try {
            Map<String, Integer> configMap = JSONFormatUtils.fromJsonWithType(ConfigServiceProxy.getInstance().getConfiguration("mall.check_weight", ""), new TypeToken<Map<String, Integer>>() {
            });
            if (configMap != null && configMap.containsKey("check_weight")) {
                checkWeight = SafeCollections.get(configMap, "check_weight");
            }
        } catch (Exception e) {
            PLog.e("MallConfig", Log.getStackTraceString(e));
        }
        return checkWeight;
    }
}
