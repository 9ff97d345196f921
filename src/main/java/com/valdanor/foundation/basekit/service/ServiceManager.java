/*
 * Lazily creates and caches one AppService per class, calling init before storing it, and relays
 * foreground/background and login/logout messages from MessageCenter to every service created so
 * far. The shared instance registers for those two messages in its constructor, on the first
 * getService call. Services not yet requested receive no lifecycle callbacks.
 */
package com.valdanor.foundation.basekit.service;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager implements MessageReceiver {
    private ConcurrentHashMap<Class, AppService> services = new ConcurrentHashMap<>();

    private static class InstanceHolder {
        private final static ServiceManager instance = new ServiceManager();
    }

    private static ServiceManager getInstance() {
        return InstanceHolder.instance;
    }

    private ServiceManager() {
        MessageCenter.getInstance().register(this,
                Arrays.asList("APP_FOREGROUND_CHANGED", "message_login_status_change"));
    }

    @SuppressWarnings("ConstantConditions")
    public static <T> T getService(Class<T> clz) {
        // Classes that do not implement AppService are rejected with null instead of being
        // instantiated.
        if (clz == null || !AppService.class.isAssignableFrom(clz)) {
            return null;
        }

        ServiceManager sm = getInstance();

        if (!sm.services.containsKey(clz)) {
            // Locking on the class object serialises creation per service type, and the second
            // containsKey check returns an instance another thread stored while this one waited.
            synchronized (clz) {
                if (sm.services.containsKey(clz)) {
                    return (T) SafeCollections.get(sm.services, clz);
                }

                try {
                    // Requires an accessible no-argument constructor; if instantiation fails the
                    // exception is printed and control falls to the final lookup.
                    AppService t = (AppService) clz.newInstance();
                    t.init();
                    // Stored only after init completes, so other getService callers never receive
                    // an uninitialised service.
                    SafeCollections.put(sm.services, clz, t);
                    return (T) t;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        return (T) SafeCollections.get(sm.services, clz);
    }

    @Override
    public void onReceive(Message2 message) {
        // Message names other than the two registered ones are ignored.
        switch (message.name) {
            case "APP_FOREGROUND_CHANGED":
                // 前后台切换通知
                if (message.payload.optBoolean("state")) {
                    dispatchForeground();
                } else {
                    dispatchBackground();
                }
                break;

            case "message_login_status_change":
                // 用户 登录/登出
                if (message.payload.optBoolean("login")) {
                    dispatchLogin();
                } else {
                    dispatchLogout();
                }
                break;
        }
    }

    private void dispatchForeground() {
        // Iterates the concurrent map, so services added during dispatch may or may not be
        // reached.
        for (Map.Entry<Class, AppService> e : services.entrySet()) {
            AppService service = e.getValue();
            service.onForeground();
        }
    }

    private void dispatchBackground() {
        for (Map.Entry<Class, AppService> e : services.entrySet()) {
            AppService service = e.getValue();
            service.onBackground();
        }
    }

    private void dispatchLogout() {
        for (Map.Entry<Class, AppService> e : services.entrySet()) {
            AppService service = e.getValue();
            service.onLogout();
        }
    }

    private void dispatchLogin() {
        for (Map.Entry<Class, AppService> e : services.entrySet()) {
            AppService service = e.getValue();
            service.onLogin();
        }
    }
}
