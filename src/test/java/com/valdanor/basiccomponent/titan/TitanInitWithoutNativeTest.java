package com.valdanor.basiccomponent.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.api.TitanApiCall;
import com.valdanor.basiccomponent.titan.api.TitanApiCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.TitanApiResponse;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.loader.NativeEnvironmentChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TitanInitWithoutNativeTest {

    @Test
    public void initCompletesAndApiCallsAreHandedBackForTheShortLink() {
        // Set up as TitanInitTask does; libtitan.so is not there, so the long link never connects.
        TitanNetworkConfig config = new TitanNetworkConfig(new HostNetConfig[]{new HostNetConfig(1, "longlink.example",
                new String[]{"203.0.113.2"}, new int[]{443, 80}, new String[]{}, new int[]{443, 80}, true, false)},
                null, new String[]{"gateway.example"}, "", 38, null);
        Titan.init(RuntimeEnvironment.getApplication(), config, null, null, ITitanReporter.PLACEHOLDER_REPORTER);

        assertTrue(Titan.hasInit());
        assertFalse(NativeEnvironmentChecker.isAvailable());
        assertFalse(Titan.isConnected());
        assertEquals(Titan.LONGLINK_STATUS_NO_CONNECTED, Titan.getLonglinkStatus());

        final AtomicInteger code = new AtomicInteger();
        final AtomicReference<TitanApiResponse> reply = new AtomicReference<>();
        final AtomicReference<TitanApiCall> call = new AtomicReference<>();
        Titan.startApi(TitanApiRequest.with().url("https://gateway.example/api/ping").build(), new TitanApiCallBack() {
            @Override
            public void onFailure(TitanApiCall c, Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(TitanApiCall c, int errorCode, TitanApiResponse response) {
                call.set(c);
                code.set(errorCode);
                reply.set(response);
            }
        });
        // Not connected, no response, and retryable: the long-link interceptor sends it over the
        // short link.
        assertEquals(TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue(), code.get());
        assertNull(reply.get());
        assertTrue(call.get().canRetry());
    }
}
