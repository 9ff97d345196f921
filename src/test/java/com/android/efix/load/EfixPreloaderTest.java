package com.android.efix.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.android.efix.EfixMmkv;
import com.android.efix.PatchProxy;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.startup.initTask.EfixInitTask;
import com.valdanor.startup.initTask.MmkvInitTask;
import com.valdanor.startup.initTask.PatchInitTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import xmg.mobilebase.kenit.entry.DefaultApplicationLike;
import xmg.mobilebase.kenit.loader.KenitLoader;

@RunWith(RobolectricTestRunner.class)
public class EfixPreloaderTest {
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private static void writeZip(File file, String entry, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
    }

    @Test
    public void efixLoadsItsDelayedPatchBesideAnInstalledKenitPatchAndCountsTheFailedLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MmkvInitTask().init(app);
        // No efix patch available: nothing loads.
        new EfixInitTask().init(app);
        assertFalse(PatchRunningInfo.HAS_BEGIN_LOAD);

        // A Kenit patch is installed for the next start.
        File kenitPatch = File.createTempFile("kenit", ".apk");
        writeZip(kenitPatch, "classes.dex", new byte[]{'d', 'e', 'x', '\n'});
        KenitHelper.applyPatch(app, kenitPatch.getPath());
        // Efix version 7 is available, loaded when method 1 first runs; its jar holds no
        // com.epatch.EfixInfo.
        StorageHelper storage = new StorageHelper(app);
        StorageHelper.writeText(storage.getAvailableFile(), "7\n4\n1\n");
        writeZip(storage.getEfixJarFile(7), "classes.dex", new byte[]{1, 2, 3});

        // The next start: the Kenit loader runs as KenitApplication runs it, then efix, then the
        // Kenit install check.
        Intent loadResult = new KenitLoader().tryLoad(app, 15);
        new EfixInitTask().init(app);
        assertFalse(PatchRunningInfo.HAS_BEGIN_LOAD);
        new PatchInitTask(new DefaultApplicationLike(app, 15, false, SystemClock.elapsedRealtime(),
                System.currentTimeMillis(), loadResult), System.currentTimeMillis()).init(app);
        // The loader loaded nothing, so efix doesn't leave the patching to Kenit.
        assertEquals(KenitHelper.CODE_NOT_LOADED, KenitHelper.getLoadCode());

        assertFalse(PatchProxy.invoke(null, null, true, 1).handled);
        assertTrue(PatchRunningInfo.HAS_BEGIN_LOAD);
        assertTrue(PatchRunningInfo.HAS_LOAD_FINISH);
        assertFalse(EfixUtils.isPatchActive());

        new LoadController(app, storage).checkAfterLoad(PatchRunningInfo.HAS_LOAD_FINISH);
        assertEquals(1, EfixMmkv.getStore().getInt("load_failed_continuously_count", 0));
        assertEquals(7L, EfixMmkv.getStore().getLong("last_load_failed_v", 0));
        assertFalse(storage.hasAvailablePatch());
    }
}
