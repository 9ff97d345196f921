/*
 * Lazily resolves the 40001 login service through the router. When no route exists, it falls back
 * to a no-op default that reports not logged in and launches nothing.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.login;

import com.valdanor.core.log.Logger2;
import com.valdanor.router.Router;

import okhttp3.Request;

public class LoginSpecialCode40001ServiceHolder {
    private static volatile ISpecialCode40001Service service = null;
    private static ISpecialCode40001Service defaultService = new ISpecialCode40001Service() {
        @Override
        public boolean currentIsLogin() {
            return false;
        }

        @Override
        public void launchLoginIfNeed(int statusCode, int errorCode, Request request) {

        }
    };

    public static ISpecialCode40001Service getService() {
        if (service == null) {
            if (Router.hasRoute("SpecialCode40001ServiceForRouter")) {
                service = Router.build("SpecialCode40001ServiceForRouter").getGlobalService(ISpecialCode40001Service.class);
            } else {
                service = defaultService;
                Logger2.info("SpecialCode40001ServiceHolder", "use default SpecialCode40001Service");
            }
        }
        // If the router yields null, the field stays null, so resolution is retried on the next
        // call while the default is returned now.
        return service != null ? service : defaultService;
    }
}
