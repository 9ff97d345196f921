/*
 * Supplies header, common and query parameter maps; getFallback yields null unless overridden.
 */
package com.melvetor.android.common.interfaces;

import java.util.Map;

public interface ParamsProvider {
    Map<String, String> getHeaders();
    Map<String, String> getCommonParams();
    Map<String, String> getQueryParams();

    default ParamsProvider getFallback() {
        return null;
    }
}
