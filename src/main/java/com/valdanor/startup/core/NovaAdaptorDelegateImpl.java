/*
 * Connects the nova adaptor to the app's native-library loader and event reporter. loadLibrary
 * reports success as a boolean instead of throwing. reportStats maps two category numbers to fixed
 * report ids and drops every other category. reportWithTag does nothing.
 */
package com.valdanor.startup.core;

import android.content.Context;

import com.valdanor.basiccomponent.nova_adaptor.NovaAdaptorDelegate;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class NovaAdaptorDelegateImpl implements NovaAdaptorDelegate {
    private static final String TAG = "NovaAdaptorDelegateImpl";
    private static final long NOVA_LONG_LINK_STAT = 92026L;
    private static final long NOVA_SHARED_CONNECTION_STAT = 92027L;

    @Override
    public boolean loadLibrary(Context context, String name) {
        // Throwable is caught, not just Exception, because native load failures such as
        // UnsatisfiedLinkError are Errors; any failure is logged and gives false.
        try {
            SoLoaderUtil.loadSo(name);
            return true;
        } catch (Throwable e) {
            Logger2.e(TAG, "load lib exception:%s", SafeCollections.getMessage(e));
        }
        return false;
    }

    @Override
    public void reportStats(int category, HashMap<String, String> tags, HashMap<String, String> stringFields,
                            HashMap<String, Long> longFields) {
        // -1 marks an unknown category. For example, category 2 matches neither branch, keeps -1
        // and returns at the check below without reporting.
        long id = -1L;
        if (category == 0) {
            id = NOVA_LONG_LINK_STAT;
        } else if (1 == category) {
            id = NOVA_SHARED_CONNECTION_STAT;
        }
        if (id <= 0) return;
        // The tag, string and long maps pass through as given; float fields are always an empty
        // map.
        CustomReportParams params =
                new CustomReportParams.Builder().setId(id).setTags(tags).setExtras(stringFields)
                        .setLongFields(longFields).setFloatFields(new HashMap<>())
                        .build();
        EventTracker.getReporter().report(params);
    }

    @Override
    public void reportWithTag(int type, String messageTag, HashMap<String, String> info,
                              HashMap<String, String> stringInfo, HashMap<String, Long> numInfo) {

    }
}
