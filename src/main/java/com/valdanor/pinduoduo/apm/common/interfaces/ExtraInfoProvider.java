/*
 * Supplies extra key-value pairs for a report; by default the throwable is ignored and
 * getDefaultExtras returns null.
 */
package com.valdanor.pinduoduo.apm.common.interfaces;

import java.util.Map;

public interface ExtraInfoProvider
{

    default Map<String, String> getExtras(Throwable throwable)
    {
        return getDefaultExtras();
    }

    default Map<String, String> getDefaultExtras()
    {
        return null;
    }
}
