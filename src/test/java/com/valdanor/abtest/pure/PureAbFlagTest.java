package com.valdanor.abtest.pure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PddActivityThread;

import com.valdanor.pinduoduo.abtest.AbTestPure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PureAbFlagTest {

    private static File markerDir(Class<?> owner, String field) throws Exception {
        Field dir = owner.getDeclaredField(field);
        dir.setAccessible(true);
        File file = (File) dir.get(null);
        assertTrue(file.getPath().endsWith("basic_support/pureAbTest"));
        return file;
    }

    @Test
    public void flagIsOnWhenTheRefreshTaskLeftItsMarkerFile() throws Exception {
        PddActivityThread.setApplication(RuntimeEnvironment.getApplication());

        assertFalse(PureAbTest.getFlag("ab_kit_pure_1", true));
        assertTrue(PureAbTest.getKeys().contains("ab_kit_pure_1"));
        assertFalse(AbTestPure.isPureAbTest("ab_kit_pure_1"));

        // Marker names as PureAbRefreshTask writes them, in filesDir/basic_support/pureAbTest of the
        // application each class first saw: md5 for PureAbTest, hash for AbTestPure.
        assertTrue(new File(markerDir(PureAbTest.class, "pureAbTestDir"), PureUtils.md5("ab_kit_pure_1")).createNewFile());
        assertTrue(new File(markerDir(AbTestPure.class, "pureAbDir"), String.valueOf("ab_kit_pure_1".hashCode())).createNewFile());
        assertTrue(PureAbTest.getFlag("ab_kit_pure_1", false));
        assertTrue(AbTestPure.isPureAbTest("ab_kit_pure_1"));
        assertTrue(PureAbTest.getFlag("", true));
    }
}
