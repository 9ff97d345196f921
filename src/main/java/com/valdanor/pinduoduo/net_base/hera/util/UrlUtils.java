package com.valdanor.pinduoduo.net_base.hera.util;

import java.util.List;

public class UrlUtils {
    /**
     * True when the API is one of the entries; a null list holds nothing.
     */
    public static boolean isInList(String api, List<String> list) {
        return api != null && list != null && list.contains(api);
    }
}
