package com.valdanor.pinduoduo.basekit.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessState;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class InstallUuidTest {

    private static UuidMigrationTask start() throws Exception {
        Constructor<UuidMigrationTask> constructor = UuidMigrationTask.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void uuidIsKeptFromTheOldStoreOrMadeOnceAndStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PddActivityThread.setApplication(app);
        ProcessState.processName = AppBuildConfig.packageNameAlt;
        MmkvFactory.init(app, ProcessState.processName, true, false, true, null);

        // Fresh install: one uuid is made and every later start finds it.
        String made = start().getUuid();
        assertFalse(TextUtils.isEmpty(made));
        assertEquals(made, start().getUuid());
        assertEquals(made, app.getSharedPreferences("ut_sp", Context.MODE_PRIVATE).getString("new_uuid", null));

        // An install that only has the older store keeps that uuid.
        MmkvFactory.openFromSource(ConfigType.Startup, "multi_process_cold_start_config", true)
                .remove("migration_task_new_uuid");
        app.getSharedPreferences("ut_sp", Context.MODE_PRIVATE).edit().putString("new_uuid", "uuid-old").commit();
        String kept = start().getUuid();
        assertEquals("uuid-old", kept);
        assertNotEquals(made, kept);
        assertEquals("uuid-old", MmkvFactory.openFromSource(ConfigType.Startup, "multi_process_cold_start_config", true)
                .getString("migration_task_new_uuid", null));
    }
}
