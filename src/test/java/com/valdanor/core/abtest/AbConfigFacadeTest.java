package com.valdanor.core.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdanor.core.ab.api.AbOptional;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.abtest.provider.AbTestProvider;
import com.valdanor.core.config.ConfigCenter;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigService;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.config.ConfigStatListener2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class AbConfigFacadeTest {

    /** Experiment "ab_start_fix_anr_14500" is on; every other key has value "remote_" + key. */
    public static class TestAbProvider implements AbTestProvider {
        @Override
        public IAbTest ab() {
            return (IAbTest) Proxy.newProxyInstance(IAbTest.class.getClassLoader(), new Class[]{IAbTest.class},
                    (proxy, method, args) -> {
                        String key = (String) args[0];
                        if (method.getName().equals("isFlowControl")) {
                            return key.equals("ab_start_fix_anr_14500");
                        }
                        return key.equals("ab_start_fix_anr_14500") ? "true" : "remote_" + key;
                    });
        }

        @Override
        public AbOptional optional() {
            return (key, def) -> "optional_" + key;
        }
    }

    public static class TestConfig implements ConfigService {
        @Override
        public boolean registerListener(String key, ConfigChangeListener listener) {
            return true;
        }

        @Override
        public boolean staticRegisterListener(String key, boolean notify, ConfigChangeListener listener) {
            return true;
        }

        @Override
        public String getConfiguration(String key, String defValue) {
            return "config_" + key;
        }

        @Override
        public void registerConfigStatListener(ConfigStatListener2 listener) {
        }

        @Override
        public boolean isUpdatedCurrentProcess() {
            return true;
        }
    }

    @After
    public void resetFacades() throws Exception {
        Field instance = AbTestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ConfigServiceProxy.getInstance().setDelegateClass(null);
    }

    @Test
    public void valuesComeFromProviderAndDelegateElseCallersDefault() {
        assertFalse(AbTestManager.getBoolean("ab_start_fix_anr_14500", false));
        assertTrue(AbTestManager.getInstance().isFlowControl("ab_other", true));
        assertEquals("def", AbTestManager.getValue("exp_x", "def"));
        assertEquals("def", AbTestManager.getOptional().getValue("exp_x", "def"));
        assertEquals("def", ConfigServiceProxy.getInstance().getConfiguration("k", "def"));
        assertFalse(ConfigServiceProxy.getInstance().isUpdatedCurrentProcess());
        assertFalse(ConfigServiceProxy.getInstance().registerListener("k", (key, previous, current) -> { }));

        AbTestInitializer.setProviderClass(TestAbProvider.class);
        ConfigServiceProxy.getInstance().setDelegateClass(TestConfig.class);

        assertTrue(AbTestManager.getBoolean("ab_start_fix_anr_14500", false));
        assertTrue(AbTestManager.getAbTest().isFlowControl("ab_start_fix_anr_14500", false));
        assertFalse(AbTestManager.isEnabled("ab_other", true));
        assertEquals("remote_exp_x", AbTestManager.getValue("exp_x", "def"));
        assertEquals("optional_exp_x", AbTestManager.getOptional().getValue("exp_x", "def"));
        assertEquals("config_k", ConfigCenter.getInstance().getConfiguration("k", "def"));
        assertTrue(ConfigServiceProxy.getInstance().isUpdatedCurrentProcess());
    }

    @Test
    public void providerThatCannotBeCreatedGivesDefaultsUntilAWorkingOneIsSet() {
        AbTestInitializer.setProviderClass(AbTestProvider.class);
        assertEquals("def", AbTestManager.getValue("exp_x", "def"));
        AbTestInitializer.setProviderClass(TestAbProvider.class);
        assertEquals("remote_exp_x", AbTestManager.getValue("exp_x", "def"));
    }
}
