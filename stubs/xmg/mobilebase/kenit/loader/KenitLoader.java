// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.loader;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import xmg.mobilebase.kenit.loader.shareutil.ShareIntentUtil;

/**
 * Looks for an installed patch (files/kenit/patch.info, written by KenitHelper.applyPatch) at
 * startup and tells the host application what it found in the result intent.
 */
public class KenitLoader {
    private static final String TAG = "Kenit.KenitLoader";
    public static final int CODE_OK = 0;
    public static final int CODE_DISABLED = -1;
    public static final int CODE_NO_PATCH = -2;
    public static final String INTENT_COST_TIME = "intent_patch_cost_time";

    public Intent tryLoad(Application app, int kenitFlags) {
        long start = SystemClock.elapsedRealtime();
        Intent result = new Intent();
        int code;
        if (kenitFlags == 0) {
            code = CODE_DISABLED;
        } else if (!new File(new File(app.getFilesDir(), "kenit"), "patch.info").isFile()) {
            code = CODE_NO_PATCH;
        } else {
            code = CODE_OK;
        }
        result.putExtra(ShareIntentUtil.INTENT_RETURN_CODE, code);
        result.putExtra(INTENT_COST_TIME, SystemClock.elapsedRealtime() - start);
        Log.i(TAG, "tryLoad code " + code);
        return result;
    }
}
