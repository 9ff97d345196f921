package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

/**
 * App side of the 54001 (risk verification) handling, found through the router.
 */
public interface ISpecialCode54001Service {
    void notifyToVerifyAuthToken(String verifyAuthToken);

    boolean useVerifyAuthTokenFeature();

    void verifyAuthTokenDone(boolean success, String token);
}
