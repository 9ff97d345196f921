/*
 * Reports the app as cloned whenever its data directory matches neither /data/user/0/<package> nor
 * /data/data/<package>; a null dataDir also counts as a mismatch.
 */
package com.valdanor.foundation.basekit.storage2;

import android.app.PddActivityThread;
import android.text.TextUtils;

public class AppCloneChecker {

    public static boolean isAppCloned() {
        String name = PddActivityThread.getApplication().getPackageName();
        String dataDir = PddActivityThread.getApplication().getApplicationInfo().dataDir;
        String dataDir0 = "/data/user/0/" + name;
        String dataDirOld = "/data/data/" + name;
        return !TextUtils.equals(dataDir, dataDir0) && !TextUtils.equals(dataDir, dataDirOld);
    }
}
