package com.valdanor.basiccomponent.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tencent.mars.comm.PlatformComm;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.api.TitanApiCall;
import com.valdanor.basiccomponent.titan.api.TitanApiCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.TitanApiResponse;
import com.valdanor.basiccomponent.titan.connectivity.ConnectionReceiver;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.loader.NativeEnvironmentChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

    @Test
    public void backOnTheSameWifiAfterMobileDataIsANetworkChange() {
        final PlatformComm.WifiInfo home = new PlatformComm.WifiInfo();
        home.ssid = "\"home\"";
        home.bssid = "02:00:00:00:00:01";
        home.networkId = 1;
        final ITitanAppDelegate.IBizFuncDelegate biz = (ITitanAppDelegate.IBizFuncDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ITitanAppDelegate.IBizFuncDelegate.class},
                (proxy, method, args) -> "getWifiInfo".equals(method.getName()) ? home
                        : method.invoke(ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER, args));
        Titan.setAppDelegateImp((ITitanAppDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ITitanAppDelegate.class},
                (proxy, method, args) -> "getBizFuncDelegate".equals(method.getName()) ? biz
                        : method.invoke(ITitanAppDelegate.PLACE_HOLDER, args)));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);

        final List<Boolean> changes = new ArrayList<>();
        ConnectionReceiver.NetworkChangeListener listener = changes::add;
        ConnectionReceiver receiver = ConnectionReceiver.getsIntance();
        receiver.registerNetworkListener(RuntimeEnvironment.getApplication(), listener);
        try {
            receiver.onNetworkInfoChanged(RuntimeEnvironment.getApplication(), null);
            receiver.onNetworkInfoChanged(RuntimeEnvironment.getApplication(), wifi);
            receiver.onNetworkInfoChanged(RuntimeEnvironment.getApplication(), wifi);
            receiver.onNetworkInfoChanged(RuntimeEnvironment.getApplication(), mobile);
            receiver.onNetworkInfoChanged(RuntimeEnvironment.getApplication(), wifi);
        } finally {
            receiver.unregisterNetworkListener(listener);
        }
        // Same Wi-Fi twice is no change; Wi-Fi -> mobile -> the same Wi-Fi is a change each time.
        assertEquals(Arrays.asList(true, true, false, true, true), changes);
    }
}
