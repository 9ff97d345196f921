// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.loader.shareutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Kenit runtime's own preferences, shared by all processes of the app.
 */
public class KenitSpUtils {
    static final String SP_NAME = "kenit_share_config";

    static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static long getLong(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }
}
