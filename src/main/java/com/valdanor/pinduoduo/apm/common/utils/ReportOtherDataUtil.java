/*
 * Adds a "udMap" entry to a caller's parameter map. The entry holds a JSON object of the entries
 * whose keys appear in the list from the APM config's getBlacklist. The caller's map is changed in
 * place, so it must be mutable. Nothing is added when the map is empty, Papm is not configured or
 * that list is empty.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportOtherDataUtil {

    public static void appendUdMap(Map<String, String> otherDataParam) {
        try {
            if (otherDataParam == null || otherDataParam.isEmpty()) {
                return;
            }

            ApmEnvironment environment = ApmContext.getInstance().getConfig();

            if (environment == null) {
                ApmLogger.warn("Papm.ReportOtherDataUtil", "please init Papm.");
                return;
            }

            // Only keys present in this list are copied; an empty or missing list stops the method
            // before any "udMap" entry is written.
            List<String> blacklist = environment.getBlacklist();

            if (blacklist == null || blacklist.isEmpty()) {
                return;
            }

            final int MAX_KEY_LENGTH = 50;
            final int MAX_VALUE_LENGTH = 200;

            Map<String, String> udMap = new HashMap<>();

            for (Map.Entry<String, String> entry : otherDataParam.entrySet()) {
                String key = entry.getKey();

                // Keys that are empty or longer than 50 characters are never copied, even if
                // listed.
                if (TextUtils.isEmpty(key) || key.length() > MAX_KEY_LENGTH) {
                    continue;
                }

                if (blacklist.contains(entry.getKey())) {
                    String value = entry.getValue();

                    // Values are replaced rather than dropped, so a listed key always appears:
                    // null becomes "(null)" and anything over 200 characters becomes "(value too
                    // long)".
                    if (value == null) {
                        value = "(null)";
                    } else if (value.length() > MAX_VALUE_LENGTH) {
                        value = "(value too long)";
                    }

                    udMap.put(key, value);
                }
            }

            // Written after the loop, so iteration is not disturbed; it replaces any existing
            // "udMap" value and is written even when no key matched.
            otherDataParam.put("udMap", JsonUtils.toJson(udMap));
        } catch (Exception exception) {
            ApmLogger.warn("Papm.ReportOtherDataUtil", "appendUdMap error.", exception);
        }
    }
}
