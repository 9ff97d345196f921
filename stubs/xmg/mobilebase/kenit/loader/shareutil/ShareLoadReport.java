// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.loader.shareutil;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Load events of the Kenit runtime: logged, and the last one of each kind kept in its preferences.
 */
public class ShareLoadReport {
    private static final String TAG = "Kenit.LoadReport";

    public static void loadReport(Context context, String event, int patchVersion, Map<String, String> extra) {
        Log.i(TAG, "event " + event + ", patchVersion " + patchVersion + ", extra " + extra);
        KenitSpUtils.sp(context).edit()
                .putInt("load_report_" + event, patchVersion)
                .putLong("load_report_time_" + event, System.currentTimeMillis())
                .apply();
    }
}
