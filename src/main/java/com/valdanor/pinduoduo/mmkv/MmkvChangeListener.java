package com.valdanor.pinduoduo.mmkv;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Set;

/**
 * 存储数据监听
 */
public interface MmkvChangeListener {
    /**
     * 字符串类型数据 set
     * @param key
     */
    void onStringChanged(MmkvModuleInfo moduleInfo, final String key, final String value);

    /**
     * 字符串set 类型数据 set
     * @param key
     */
    void onStringSetChanged(MmkvModuleInfo moduleInfo, final String key, final Set<String> set);

    /**
     * 非字符串 (string/stringSet) 类型数据 set
     */
    void onDataSet(MmkvModuleInfo moduleInfo, final MMKVDataWithCode data);

    /**
     * 删除 key
     */
    void onDataRemoved(MmkvModuleInfo moduleInfo, final MMKVDataWithCode data);
}
