package com.valdanor.pinduoduo.apm.caton.listener;

import com.valdanor.pinduoduo.apm.caton.CatonRecord;

/**
 * Told of every caton the plugin reports.
 */
public interface CatonReporter {
    void onCaton(CatonRecord record);
}
