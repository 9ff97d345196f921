package com.valdanor.core.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanor.core.config.ConfigCenter;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.deliver.DeliverTestServer;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ServedAb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The A/B and config facades that every part reads, as RemoteConfigInitTask joins them (AbTestImpl,
 * ConfigurationImpl): experiments and A/B flags as the servers hand them out with the splash,
 * config from the store, the caller's default for anything else.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class AbConfigFacadeTest {

    @Test
    public void facadesReadExperimentsFlagsAndConfigElseDefaults() throws Exception {
        ServedAb served = new ServedAb();
        served.exp.put("ab_start_fix_anr_14500", "true");
        served.exp.put("exp_route_style", "TRUE");
        served.ab.put("ab_station_map", true);
        DeliverTestServer server = new DeliverTestServer((path, body, exchange) -> served.reply(path));
        try {
            // What a verified download of an earlier run left in the config store.
            RemoteConfig.getRcProvider().createKv("mango-config-kv", true).get().put("deliver.k", "{\"d\":\"v\"}");
            ReturningApp.open();
            for (int i = 0; i < 500 && !(AbTestManager.getBoolean("ab_start_fix_anr_14500", false)
                    && AbTestManager.isEnabled("ab_station_map", false)); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            assertTrue(AbTestManager.getBoolean("ab_start_fix_anr_14500", false));
            assertTrue(AbTestManager.getAbTest().isFlowControl("ab_station_map", false));
            // Only the exact text "true" is on; the value itself reads as served.
            assertFalse(AbTestManager.getBoolean("exp_route_style", true));
            assertEquals("TRUE", AbTestManager.getValue("exp_route_style", "def"));
            assertEquals("TRUE", AbTestManager.getOptional().getValue("exp_route_style", "def"));
            // A/B flags and experiments are separate stores.
            assertFalse(AbTestManager.getBoolean("ab_station_map", false));
            assertEquals("def", AbTestManager.getValue("exp_x", "def"));
            assertEquals("v", ConfigServiceProxy.getInstance().getConfiguration("deliver.k", "def"));
            assertEquals("def", ConfigCenter.getInstance().getConfiguration("deliver.unknown", "def"));
        } finally {
            server.stop();
        }
    }
}
