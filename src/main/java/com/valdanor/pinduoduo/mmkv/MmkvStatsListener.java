package com.valdanor.pinduoduo.mmkv;

import java.util.Map;

/**
 * 统计mmkv操作时间
 */
public interface MmkvStatsListener {
    /**
     * @param what 统计操作码
     * @param value 操作耗时
     * @param extra 扩展参数
     */
    void onStats(MmkvModuleInfo moduleInfo, int what, long value, Map<String, String> extra);
}
