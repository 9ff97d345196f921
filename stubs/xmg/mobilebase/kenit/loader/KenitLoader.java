// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.loader;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import xmg.mobilebase.kenit.loader.shareutil.ShareIntentUtil;

/**
 * Looks for an installed patch (files/kenit/patch.info, written by KenitHelper.applyPatch) at
 * startup and tells the host application in the result intent what it did. This stand-in loads no
 * patch dex (the library's own work, and a JVM host runs no dex), so an installed patch is
 * reported as not loaded.
 */
public class KenitLoader {
    private static final String TAG = "Kenit.KenitLoader";
    private static final int CODE_DISABLED = -1;
    private static final int CODE_NO_PATCH = -2;
    private static final int CODE_NOT_LOADED = -8;

    public Intent tryLoad(Application app, int kenitFlags) {
        int code;
        if (kenitFlags == 0) {
            code = CODE_DISABLED;
        } else if (!new File(new File(app.getFilesDir(), "kenit"), "patch.info").isFile()) {
            code = CODE_NO_PATCH;
        } else {
            code = CODE_NOT_LOADED;
        }
        Intent result = new Intent();
        result.putExtra(ShareIntentUtil.INTENT_RETURN_CODE, code);
        Log.i(TAG, "tryLoad code " + code);
        return result;
    }
}
