/*
 * Lazily resolves the 54001 risk-control service through the router. The fallback is a no-op
 * default whose useVerifyAuthTokenFeature returns false, which makes
 * VerifyAuthTokenSpecialCodeHandler skip every response.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import com.valdanor.core.log.Logger2;
import com.valdanor.router.Router;

public class SpecialCode54001ServiceHolder {
    private static volatile ISpecialCode54001Service service = null;
    private static final ISpecialCode54001Service defaultService = new ISpecialCode54001Service() {
        @Override
        public void notifyToVerifyAuthToken(String verifyAuthToken) {

        }

        @Override
        public boolean useVerifyAuthTokenFeature() {
            return false;
        }

        @Override
        public void verifyAuthTokenDone(boolean success, String token) {

        }
    };

    public static ISpecialCode54001Service getService() {
        if (service == null) {
            if (Router.hasRoute("SpecialCode54001ServiceForRouter")) {
                service = Router.build("SpecialCode54001ServiceForRouter").getGlobalService(ISpecialCode54001Service.class);
            } else {
                Logger2.info("SpecialCode54001ServiceHolder", "use default 54001 special code logic");
                service = defaultService;
            }
        }
        // A null router result leaves the field unset, so lookup repeats on later calls while the
        // default is returned.
        return service != null ? service : defaultService;
    }
}
