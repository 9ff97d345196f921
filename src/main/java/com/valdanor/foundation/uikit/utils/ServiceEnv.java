/*
 * Holds the selected service environment and derives the API, file and tc host names from it, with
 * 2 meaning staging. setEnv updates the static field and also stores the value under env in the
 * pap_station_startup store. getEnv reads only the field, which stays 0 until setEnv is called.
 */
package com.valdanor.foundation.uikit.utils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.kv.KvProvider;
import com.valdanor.core.kv.KvStore;

public class ServiceEnv {
    private static int env;
    public static KvStore.IKV startupConfig = KvProvider.getInstance().getKv("pap_station_startup", true);


    public static void setEnv(int env) {
        ServiceEnv.env = env;
        startupConfig.putInt("env", env);
        PLog.i("PDD.ServiceEnvUtil", "env:" + ServiceEnv.env);
    }

    public static int getEnv() {
        return env;
    }

    public static boolean isStagingEnv() {
        return env == 2;
    }

    public static String getTakeApiUrl() {
        String host = isStagingEnv() ? getTakeApiTestHost() : "take-api.deliver.example";
        return getHttpsPrefix() + host;
    }

    public static String getTakeApiHost(boolean isOnline) {
        return isOnline ? "take-api.deliver.example" : getTakeApiTestHost();
    }

    public static String getTakeApiTestHost() {
        return "take-ap" + "i.st" + "aging" + ".example";
    }

    public static String getApiUrl() {
        // Methods that test env < 2 and methods that test env == 2 disagree for values above 2.
        // Such values pick the staging API and tc hosts but the production file and take-api
        // hosts.
        String host = getEnv() < 2 ? "api.deliver.example" : "apiv2.staging.example";
        return getHttpsPrefix() + host;
    }

    public static String getTcHost() {
        return getEnv() < 2 ? "tc.deliver.example" : "tk.s" + "tagi" + "ng.e" + "xample";
    }

    public static String getApiHost() {
        return getEnv() < 2 ? "api.deliver.example" : "apiv2.staging.example";
    }

    public static String getFileHost() {
        return getEnv() == 2 ? "file.staging.example" : "file.deliver.example";
    }

    private static String getHttpsPrefix() {
        return "https://";
    }

}
