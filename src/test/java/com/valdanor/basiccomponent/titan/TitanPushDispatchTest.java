package com.valdanor.basiccomponent.titan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.basekit.http.dns.ipv6.Ipv6Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TitanPushDispatchTest {

    @Test
    public void pushReachesTheHandlerRegisteredForItsBizType() throws Exception {
        // Titan.init registers the annotated handlers of TitanPushHandlerCollection in the main
        // process; 10051 is IPV6PushHandler.
        TitanNetworkConfig config = new TitanNetworkConfig(new HostNetConfig[]{new HostNetConfig(1, "longlink.example",
                new String[]{"127.0.0.1"}, new int[]{443}, new String[]{}, new int[]{}, true, false)}, null,
                new String[]{"gateway.example"}, "", 38, null);
        Titan.init(RuntimeEnvironment.getApplication(), config, null, null, null);
        Ipv6Manager.getInstance().setIpv6Enabled(false);

        assertTrue(TitanPushDispatcher.handleMessage(10051, new TitanPushMessage(10051, 0, "m1", "{\"enableIpv6\":true}")));
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
        while (!Ipv6Manager.getInstance().isIpv6Enabled() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(Ipv6Manager.getInstance().isIpv6Enabled());
        // No handler is registered for an unknown biz type.
        assertFalse(TitanPushDispatcher.handleMessage(99999, new TitanPushMessage(99999, 0, "m2", "{}")));
    }
}
