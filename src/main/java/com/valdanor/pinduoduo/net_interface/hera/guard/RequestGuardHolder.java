/*
 * Lazily resolves the request guard registered with the router, and falls back to a no-op guard
 * when no route exists or the lookup yields null.
 */
package com.valdanor.pinduoduo.net_interface.hera.guard;

import com.valdanor.core.log.Logger2;
import com.valdanor.router.Router;

import java.util.List;
import java.util.Map;

public class RequestGuardHolder {
    private static volatile IRequestGuard sGuard;
    /**
     * Fallback guard whose hook ignores every request.
     */
    private static IRequestGuard defaultGuard = new IRequestGuard() {
        @Override
        public void monitorBeforeSendRequest(Map<String, List<String>> map, String url, Map<String, String> bizExtraMap) {
        }
    };

    public static IRequestGuard getGuard() {
        // Once sGuard is set, even to the fallback, the router is not consulted again.
        if (sGuard == null && Router.hasRoute("RequestGuard_router_key")) {
            sGuard = Router.build("RequestGuard_router_key").getGlobalService(IRequestGuard.class);
        }

        if (sGuard == null) {
            sGuard = defaultGuard;
            Logger2.d("RequestGuardHolder", "warnning:IRequestGuard use defaultImpl");
        }
        return sGuard;
    }

}
