package com.valdanor.pinduoduo.mmkv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MmkvStorageTest {

    private static MmkvLibLoader loader(final boolean allowed) {
        return new MmkvLibLoader() {
            @Override
            public boolean isInitAllowed() {
                return allowed;
            }

            @Override
            public void loadLibrary(String libName) {
            }
        };
    }

    @Test
    public void mmkvModuleStoresValuesAndActsAsSharedPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        MmkvFactory.init(app, app.getPackageName(), true, false, true, loader(true));

        MmkvSharedPreferences kv = MmkvFactory.open("kit_mmkv_test", true);
        assertTrue(kv instanceof MmkvPrefs);
        kv.putString("s", "v");
        kv.edit().putInt("i", 7).putBoolean("b", true).apply();
        assertTrue(kv.edit().putLong("l", 9L).commit());
        assertEquals("v", kv.getString("s", null));
        assertEquals(7, kv.getInt("i", 0));
        assertTrue(kv.getBoolean("b", false));
        assertEquals(9L, kv.getLong("l", 0L));
        assertEquals("d", kv.getString("i", "d"));

        final List<String> changed = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changed.add(key);
        kv.registerOnSharedPreferenceChangeListener(listener);
        kv.edit().remove("s").apply();
        assertFalse(kv.contains("s"));
        kv.unregisterOnSharedPreferenceChangeListener(listener);
        kv.putInt("i", 8);
        assertEquals(1, changed.size());
        assertEquals("s", changed.get(0));
        assertEquals(8, MmkvFactory.open("kit_mmkv_test", true).getInt("i", 0));
    }

    @Test
    public void withoutMmkvModulesFallBackToSharedPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        MmkvFactory.init(app, app.getPackageName(), true, false, true, loader(false));

        MmkvSharedPreferences kv = MmkvFactory.open("kit_sp_test", false);
        kv.putString("s", "v");
        kv.edit().putInt("i", 3).commit();
        assertEquals("v", app.getSharedPreferences("kit_sp_test", Context.MODE_PRIVATE).getString("s", null));
        assertEquals(3, kv.getInt("i", 0));
        kv.remove("s");
        assertFalse(kv.containsKey("s"));
    }

    @Test
    public void importIntoAModuleDisabledForLowSpaceCountsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        MmkvFactory.init(app, app.getPackageName(), true, false, true, loader(true));
        // The last free-space reading, as cached by MmkvFactory, is 4 KB.
        ReflectionHelpers.setStaticField(MmkvFactory.class, "cachedFreeSpace", 4096L);
        ReflectionHelpers.setStaticField(MmkvFactory.class, "freeSpaceCached", true);
        SharedPreferences old = app.getSharedPreferences("kit_old_prefs", Context.MODE_PRIVATE);
        old.edit().putString("s", "v").putInt("i", 3).commit();

        try {
            MmkvSharedPreferences kv = MmkvFactory.open("kit_low_space", true);
            assertEquals(0, kv.importFrom(old));
            assertFalse(kv.contains("s"));
        } finally {
            ReflectionHelpers.setStaticField(MmkvFactory.class, "freeSpaceCached", false);
        }
    }
}
