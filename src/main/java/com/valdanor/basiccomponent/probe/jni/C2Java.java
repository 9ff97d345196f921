/*
 * Forwards probe task reports, asynchronous HTTP commands, profile data and client IP lookups to
 * one statically registered ICallBack. Each private static entry point reads the shared callback
 * field and calls the matching interface method. When the callback is unset or throws, the entry
 * point logs the problem instead of passing it on. setCallBack has to run before these calls;
 * until then every call is only logged.
 */
package com.valdanor.basiccomponent.probe.jni;

import com.tencent.mars.xlog.PLog;

public class C2Java
{
    public static final String TAG  = "Probe.C2Java" ;

    /**
     * send msg to remote callback
     */
    public interface ICallBack {
        /**
         * Receives the probed URL together with its cost value, passed through unchanged.
         */
        public void ReportProbeTask(String url, long cost);

        public void  AsyncHttpRequest(String cmd);

        public void  ReportProbeProfile(int type, String data);

        public String GetClientIp();
    }

    /**
     * Shared by all four entry points and replaced as a whole by setCallBack. Null means each call
     * is logged and dropped.
     */
    private static ICallBack callBack = null;
    public static void setCallBack(ICallBack back)
    {
        callBack = back;
    }

    private static void ReportProbeTask(String url, long cost) {
        try {
            if (null != callBack) {
                callBack.ReportProbeTask(url, cost);
            } else {
                PLog.i(TAG, "callback is null.");
            }
        } catch (Exception e) {
            PLog.i(TAG, "ReportProbeTask error. e:" + e.getMessage());
        }
    }

    private static void AsyncHttpRequest(String cmd){
        try {
                if (null != callBack) {
                    callBack.AsyncHttpRequest(cmd);
                } else {
                    PLog.i(TAG, "callback is null.");
                }
        } catch (Exception e) {
            PLog.i(TAG, "AsyncHttpRequest error. e:" + e.getMessage());
        }
    }

    private static void ReportProbeProfile(int type, String data) {
        try {
            if (null != callBack) {
                callBack.ReportProbeProfile(type, data);
            } else {
                PLog.i(TAG, "callback is null.");
            }
        } catch (Exception e) {
            PLog.i(TAG, "ReportProbeProfile error. e:" + e.getMessage());
        }
    }

    /**
     * Returns the callback's result as is, which may itself be null. An empty string comes back
     * both when no callback is set and when the callback throws.
     */
    private static String GetClientIp(){
        try {
            if (null != callBack) {
                return callBack.GetClientIp();
            } else {
                PLog.i(TAG, "callback is null.");
            }
        } catch (Exception e) {
            PLog.i(TAG, "GetClientIp error. e:" + e.getMessage());
        }
        return "";
    }

}
