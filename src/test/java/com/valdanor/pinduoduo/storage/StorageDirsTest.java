package com.valdanor.pinduoduo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageDirsTest {

    @Test
    public void eachTypeGetsItsOwnFolderUnderFilesAndCache() {
        Application app = RuntimeEnvironment.getApplication();
        File files = StorageUtils.getFilesDir(app, StorageType.SYS_WEB);
        File cache = StorageUtils.getCacheDir(app, StorageType.WEBVIEW_CACHE);
        assertEquals(new File(app.getFilesDir(), "app_webview"), files);
        assertEquals(new File(app.getCacheDir(), "webviewCache"), cache);
        assertTrue(files.isDirectory() && cache.isDirectory());
    }
}
