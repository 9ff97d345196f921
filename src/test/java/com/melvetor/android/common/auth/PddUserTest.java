package com.melvetor.android.common.auth;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;

import com.valdanor.pinduoduo.mmkv.MmkvFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PddUserTest {

    @Test
    public void readsTokenAndUidMigratedOnFirstLaunchThenFromTheUserFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PddActivityThread.setApplication(app);
        MmkvFactory.init(app, app.getPackageName(), true, false, true, null);
        // What an older version left in its SharedPreferences file.
        app.getSharedPreferences("pdd_config_common", Context.MODE_PRIVATE).edit()
                .putString("jsSecureKey___ACCESS_TOKEN__", "token-legacy")
                .putString("jsSecureKey___USER_UID__", "uid-legacy")
                .commit();

        // No user file yet: the values come from the migrated store.
        assertEquals("token-legacy", PddUser.getAccessToken());
        assertEquals("uid-legacy", PddUser.getUid());

        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "pinUserFile"))) {
            out.write("{\"access_token\":\"token-file\",\"uid\":\"uid-file\",\"uin\":\"9\"}".getBytes(StandardCharsets.UTF_8));
        }
        // As AccountObserver does when the account changes.
        PddUser.syncCache(true);
        assertEquals("token-file", PddUser.getAccessToken());
        assertEquals("uid-file", PddUser.getUid());
    }
}
