package com.android.efix.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.efix.EfixAdapter;
import com.android.efix.EfixMmkv;
import com.android.efix.PatchInfo;
import com.android.efix.PatchProxy;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;

import org.junit.After;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EfixPreloaderTest {
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** The startup adapter: no Kenit patch running, every other answer empty. */
    private static <T> T adapter(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            Class<?> returnType = method.getReturnType();
            if (returnType == PatchInfo.class) {
                return adapter(PatchInfo.class);
            }
            if (returnType == boolean.class) {
                return false;
            }
            if (returnType == long.class || returnType == int.class) {
                return returnType == long.class ? (Object) 0L : (Object) 0;
            }
            return returnType == String.class ? "" : null;
        }));
    }

    @Test
    public void loadEfixSkipsMissingPatchAndCountsFailedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The key-value stores come up first at start, as MmkvInitTask sets them up.
        MmkvFactory.init(context, context.getPackageName(), true, false, true, new MmkvLibLoader() {
            @Override
            public boolean isInitAllowed() {
                return true;
            }

            @Override
            public void loadLibrary(String libName) {
            }
        });
        EfixPreloader.loadEfix(adapter(EfixAdapter.class), context);
        assertFalse(PatchRunningInfo.HAS_BEGIN_LOAD);
        assertEquals(0L, PatchRunningInfo.LOAD_PATCH_VERSION);

        // Version 7 is marked available, but its jar holds no com.epatch.EfixInfo.
        StorageHelper storage = new StorageHelper(context);
        StorageHelper.writeText(storage.getAvailableFile(), "7\n2\n");
        File jar = storage.getEfixJarFile(7);
        jar.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{1, 2, 3});
        }
        EfixPreloader.loadEfix(adapter(EfixAdapter.class), context);
        assertTrue(PatchRunningInfo.HAS_LOAD_FINISH);
        assertFalse(EfixUtils.isPatchActive());
        assertFalse(PatchProxy.invoke(null, null, true, 1).handled);

        new LoadController(context, storage).checkAfterLoad(PatchRunningInfo.HAS_LOAD_FINISH);
        assertEquals(1, EfixMmkv.getStore().getInt("load_failed_continuously_count", 0));
        assertEquals(7L, EfixMmkv.getStore().getLong("last_load_failed_v", 0));
        assertFalse(storage.hasAvailablePatch());
    }
}
