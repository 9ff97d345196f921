package com.valdanor.abtest.pure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PddActivityThread;

import com.valdanor.pinduoduo.abtest.AbTestPure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PureAbFlagTest {

    @Test
    public void flagIsOnWhenTheRefreshTaskLeftItsMarkerFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PddActivityThread.setApplication(app);
        File dir = new File(app.getFilesDir(), "basic_support/pureAbTest");

        assertFalse(PureAbTest.getFlag("ab_kit_pure_1", true));
        assertTrue(PureAbTest.getKeys().contains("ab_kit_pure_1"));
        assertFalse(AbTestPure.isPureAbTest("ab_kit_pure_1"));

        // Marker names as PureAbRefreshTask writes them: md5 for PureAbTest, hash for AbTestPure.
        assertTrue(new File(dir, PureUtils.md5("ab_kit_pure_1")).createNewFile());
        assertTrue(new File(dir, String.valueOf("ab_kit_pure_1".hashCode())).createNewFile());
        assertTrue(PureAbTest.getFlag("ab_kit_pure_1", false));
        assertTrue(AbTestPure.isPureAbTest("ab_kit_pure_1"));
        assertTrue(PureAbTest.getFlag("", true));
    }
}
