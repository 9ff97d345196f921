/*
 * Fallback DynamicSoImpl that downloads nothing: fetchSo reports each requested name as ready at
 * once, and loadSo passes the name to SoLoaderUtil.
 */
package com.valdanor.pinduoduo.dynamic_so;

import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Iterator;
import java.util.List;

class DefaultDynamicSoImpl implements DynamicSoUtil.DynamicSoImpl {

    @Override
    public void fetchSo(List<String> soName, DynamicSoUtil.DynamicSoReadyCallback readyCallback, String businessCode, boolean fetch) {
        // businessCode and fetch are not consulted; callbacks run synchronously on the caller's
        // thread, in list order.
        Iterator iterator = SafeCollections.iterator(soName);
        while (iterator.hasNext()) {
            readyCallback.onReady((String) iterator.next());
        }
    }

    @Override
    public void loadSo(String soName) throws Throwable {
        SoLoaderUtil.loadSo(soName);
    }
}
