/*
 * Keeps the device location current while the service lives and publishes it to the rest of the
 * app. onCreate registers one listener per enabled provider and starts a thread that sends a
 * tracking event at a remotely configured interval; onDestroy interrupts that thread and
 * unregisters the listeners. Each fix is written to the static LocationEntity fields and broadcast
 * as a message carrying lat and lon.
 */
package com.valdanor.deliver.service.location;

import android.app.PddActivityThread;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.logging.Logger2;
import com.valdanor.foundation.basekit.service.AppService;
import com.valdanor.foundation.basekit.service.ServiceManager;
import com.valdanor.foundation.basekit.utils.LocationEntity;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.event.EventTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends AppService {
    /**
     * Every listener handed to the system, kept so it can be unregistered later; it is touched
     * only inside the synchronized methods.
     */
    private final List<LocationListener> listeners = new ArrayList<>();
    private Thread reportThread;

    public static LocationService getInstance() {
        return ServiceManager.getService(LocationService.class);
    }

    @Override
    protected void onDestroy() {
        if (reportThread != null) {
            reportThread.interrupt();
        }
        removeListeners((LocationManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication(), Context.LOCATION_SERVICE));
        super.onDestroy();
    }

    /**
     * Records the listener and returns it, so it can wrap the argument of the register call in one
     * expression.
     */
    private synchronized LocationListener track(LocationListener listener) {
        listeners.add(listener);
        return listener;
    }

    /**
     * Unregisters and then forgets every tracked listener, so a second call finds an empty list.
     */
    private synchronized void removeListeners(LocationManager manager) {
        for (LocationListener listener : listeners) {
            manager.removeUpdates(listener);
        }
        listeners.clear();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        startLocation();
        reportThread = new Thread(() -> reportLocationPeriodically());
        reportThread.start();
    }

    // 按远程配置的间隔（秒）循环上报定位事件
    private static void reportLocationPeriodically() {
        // The config value is in seconds; with the default "2" the loop sends one event every 1000
        // × 2 = 2000 ms.
        long reportInterval = NullUnboxGuard.unboxLong(Long.valueOf(RemoteConfig.instance().get("deliver.loc_report_interval", "2")));
        while (!Thread.currentThread().isInterrupted()) {
            EventTracker.newBuilder().setType("event").setName("express_gps").send();
            long interval = 1000L * reportInterval;
            // An interrupt ends the loop.
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ignored) {
                // sleep clears the interrupt flag when it throws, so returning here is what stops
                // the loop; the while check alone would not see the interrupt.
                return;
            }
        }

    }

    public void startLocation() {

        PLog.e("LocationService", "startLocation");
        LocationManager manager = (LocationManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication(), Context.LOCATION_SERVICE);

        // true limits the list to providers enabled right now; a provider enabled later gets no
        // listener until startLocation runs again.
        List<String> providers = manager.getProviders(true);

        // With no enabled provider the method returns before removeListeners, so listeners from an
        // earlier call stay registered.
        if (providers == null || (SafeCollections.size(providers)) <= 0) {
            return;
        }
        removeListeners(manager);
        Iterator iterator = SafeCollections.iterator(providers);
        while (iterator.hasNext()) {
            String provider = (String) iterator.next();
            Logger2.i("LocationService", "startNavigation provider:%s", provider);
            // One listener per enabled provider, with updates at most every 1000 ms or 10 metres.
            // Each call to startLocation first removes the listeners registered earlier.
            SensitiveApiGuard.requestLocationUpdates(manager, provider, 1000L, 10.0F, track(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Null fixes are skipped, so the shared fields keep the last known position.
                    if (location != null) {
                        LocationEntity.longitude = location.getLongitude();
                        LocationEntity.latitude = location.getLatitude();
                        LocationEntity.provider = location.getProvider();
                        LocationEntity.accuracy = location.getAccuracy();
                        PLog.i("LocationService", "location:long=%s,lat=%s,accuracy=%s provider=%s", LocationEntity.longitude, LocationEntity.latitude, LocationEntity.accuracy, LocationEntity.provider);
                        // The static fields are written before the broadcast, so a receiver
                        // reading LocationEntity already sees this fix.
                        Message2 message = new Message2();
                        message.name = "message_location";
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("lat", location.getLatitude());
                            jsonObject.put("lon", location.getLongitude());
                            message.payload = jsonObject;
                            MessageCenter.getInstance().send(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            }));
        }
    }
}
