/*
 * Maps the Vita client environment from the provider to a label or a boolean, and reads it again
 * on each call. HTJ_TEST counts as both test and dev, HTJ_PROD as dev but of type "prod",
 * ONLINE_TEST as test only, and any other value falls to the production default.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

public class VitaEnvUtils {
    public static String getEnvString(){
        VitaClient.Env env = VitaContext.getVitaProvider().vitaClientEnv();
        // Any environment not listed, including ONLINE_PROD if it exists, maps to "PROD".
        switch (env){
            case HTJ_TEST:
                return "DEVTEST";
            case HTJ_PROD:
                return "DEVPROD";
            case ONLINE_TEST:
                return "TEST";
            default:
                return "PROD";
        }
    }

    public static String getEnvType(){
        VitaClient.Env env = VitaContext.getVitaProvider().vitaClientEnv();
        // HTJ_PROD is typed "prod" here even though isDevEnv counts it as dev.
        switch (env){
            case HTJ_TEST:
            case ONLINE_TEST:
                return "test";
            default:
                return "prod";
        }
    }

    public static boolean isTestEnv(){
        VitaClient.Env env = VitaContext.getVitaProvider().vitaClientEnv();
        switch (env){
            case HTJ_TEST:
            case ONLINE_TEST:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDevEnv(){
        VitaClient.Env env = VitaContext.getVitaProvider().vitaClientEnv();
        // Dev means the HTJ variants, whether they are test or prod.
        switch (env){
            case HTJ_TEST:
            case HTJ_PROD:
                return true;
            default:
                return false;
        }
    }
}
