/*
 * Holds one process-wide OkNetLog, created once through a lazily loaded singleton. The private
 * constructor tries to create an instance of the class in okNetLogClass by reflection. If that
 * class is null, or reflection returns nothing or throws, the finally block installs a no-op
 * OkNetLog, so getOkNetLog returns a non-null logger once construction finishes.
 */
package com.valdanor.pinduoduo.http;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.reflect.Reflector;

import okhttp3.Request;
import okhttp3.Response;

public class OkNetLogHolder {
    private OkNetLogHolder() {
        if (null == okNetLog) {
            try {
                if (null != okNetLogClass) {
                    okNetLog = Reflector.ofSuper(okNetLogClass, OkNetLog.class, "OkNetLogHolder").newInstance();
                    if (null != okNetLog) {
                        Logger2.info("OkNetLogHolder", "realOkNetLogClass reflect success");
                    } else {
                        Logger2.info("OkNetLogHolder", "realOkNetLogClass reflect failed");
                    }
                } else {
                    Logger2.info("OkNetLogHolder", "realOkNetLogClass empty");
                }
            } catch (Exception e) {
                Logger2.info("OkNetLogHolder", e.toString());
            } finally {
                if (null == okNetLog) {
                    Logger2.info("OkNetLogHolder", "default iOkNetLog");
                    okNetLog = new OkNetLog() {
                        @Override
                        public void log(long time, Request request, Response response) {

                        }
                    };
                }
            }
        } else {
            Logger2.info("OkNetLogHolder", "realOkNetLogClass not null");
        }
    }

    public static OkNetLogHolder getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The nested holder class is initialised on the first getInstance call, so the constructor
     * runs once, and class-initialisation locking guards concurrent first calls.
     */
    private static class InstanceHolder {
        private static final OkNetLogHolder instance = new OkNetLogHolder();
    }

    public OkNetLog getOkNetLog() {
        return okNetLog;
    }

    private static OkNetLog okNetLog;

    private static Class<? extends OkNetLog> okNetLogClass;

}
