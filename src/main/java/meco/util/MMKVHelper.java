/*
 * Reads and writes string values through the delegate of the core manager's helper. A write does
 * nothing, and a read returns an empty string, when the helper or its delegate is absent.
 */
package meco.util;

import meco.core.MecoCoreHelper;
import meco.core.MecoCoreManager;

public class MMKVHelper {

    public static void setMMKVValue(String key, String value) {
        MecoCoreHelper helper = MecoCoreManager.getInstance().getHelper();
        if (helper != null) {
            if (helper.getDelegate() != null) {
                helper.getDelegate().put(key, value);
            }
        }
    }

    static String getMMKVValue(String key) {
        MecoCoreHelper helper = MecoCoreManager.getInstance().getHelper();
        if (helper != null) {
            if (helper.getDelegate() != null) {
                return helper.getDelegate().get(key);
            }
        }
        return "";
    }
}
