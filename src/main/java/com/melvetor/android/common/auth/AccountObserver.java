/*
 * Listens for content-change notifications under the auth notify URI. A path of "b" forces PddUser
 * to reload its cached account file in this process. A path of "a" is only logged.
 */
package com.melvetor.android.common.auth;

import android.app.PddActivityThread;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

public class AccountObserver extends ContentObserver {
    public AccountObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Logger2.info("Pdd.AuthObserver", "onChange " + uri);
        if (uri != null) {
            String data = uri.getPath();
            // The URI path begins with "/", so dropping the first character turns "/b" into "b"
            // for the comparisons below; a null or empty path is left as it is.
            if (!TextUtils.isEmpty(data)) {
                data = SafeIndexUtils.safeSubstring(data, 1);
            }
            if (SafeCollections.areEqual("a", data)) {
                Logger2.info("Pdd.AuthObserver", PddActivityThread.currentProcessName() + " onChange pddid ");
            } else if (SafeCollections.areEqual("b", data)) {
                // Passing true rereads the cache file even though this process loaded it before,
                // so it picks up the account another process just wrote.
                PddUser.syncCache(true);
                Logger2.info("Pdd.AuthObserver", PddActivityThread.currentProcessName() + " onChange account ");
            }
        }
    }
}
