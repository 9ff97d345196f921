package com.valdanor.core.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdanor.core.config.ConfigCenter;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * The A/B and config facades that every part reads, as RemoteConfigInitTask joins them (AbTestImpl,
 * ConfigurationImpl): experiments and A/B flags as the stand-in's servers hand them out with the
 * splash, config from the store, the caller's default for anything else.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class AbConfigFacadeTest {

    @Test
    public void facadesReadExperimentsFlagsAndConfigElseDefaults() throws Exception {
        ApiServer api = ApiServer.start();
        try {
            api.state().setExperiment("deliver_order_remark_cnt_15400", "80");
            api.state().setAbFlag("ab_splash_must_request", true);
            // What a verified download of an earlier run left in the config store.
            RemoteConfig.getRcProvider().createKv("mango-config-kv", true).get().put("deliver.k", "{\"d\":\"v\"}");
            ReturningApp.open();
            ShownViews.waitFor(() -> AbTestManager.getBoolean("ab_wait_rm_upgrade_13200", false)
                    && AbTestManager.isEnabled("ab_splash_must_request", false));

            assertTrue(AbTestManager.getAbTest().isFlowControl("ab_splash_must_request", false));
            assertEquals("80", AbTestManager.getValue("deliver_order_remark_cnt_15400", "50"));
            assertEquals("80", AbTestManager.getOptional().getValue("deliver_order_remark_cnt_15400", "50"));
            // Only the exact text "true" is on.
            assertFalse(AbTestManager.getBoolean("deliver_order_remark_cnt_15400", true));
            // A/B flags and experiments are separate stores.
            assertFalse(AbTestManager.getBoolean("ab_splash_must_request", false));
            assertFalse(AbTestManager.isEnabled("ab_wait_rm_upgrade_13200", false));
            assertEquals("def", AbTestManager.getValue("exp_x", "def"));
            assertEquals("v", ConfigServiceProxy.getInstance().getConfiguration("deliver.k", "def"));
            assertEquals("def", ConfigCenter.getInstance().getConfiguration("deliver.unknown", "def"));
        } finally {
            ApiServer.stop();
        }
    }
}
