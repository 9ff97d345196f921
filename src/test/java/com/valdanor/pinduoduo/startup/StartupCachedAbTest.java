package com.valdanor.pinduoduo.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StartupCachedAbTest {

    @Test
    public void coldStartServesStoredValuesAndDefaultsOnFreshInstall() {
        // A device with free space: MMKV stores refuse writes below 10 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 16, 1 << 16, 1 << 16);
        Application app = RuntimeEnvironment.getApplication();
        MmkvFactory.init(app, app.getPackageName(), true, false, true, null);

        // What an earlier run stored.
        MmkvFactory.open("multi_process_cold_start", true).putBoolean("ab_stored_6410", false).commit();
        MmkvFactory.openFromSource(ConfigType.Startup, "cold_startup_exp_mmkv_module", true)
                .putString("exp_stored_70500", "v2").commit();

        assertFalse(StartupAbHelper.getAb("ab_stored_6410", true));
        assertEquals("v2", ExpHelper.getExpValue("exp_stored_70500", "v1"));

        // Keys never stored, as on a fresh install.
        assertTrue(StartupAbHelper.getAb("ab_fresh_6410", true));
        assertFalse(StartupAbHelper.getAbWithMmkv("ab_fresh_6411", false, true));
        assertEquals("v1", ExpHelper.getExpValue("exp_fresh_70500", "v1"));
        assertTrue(ExpHelper.getExpFlag("exp_fresh_70501", true));
        assertEquals("d", ExpHelper.getExpValue("", "d"));
    }
}
