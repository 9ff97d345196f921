/*
 * Reads the ConnectProfile tag attached to an OkHttp request, and encodes a java.net.Proxy type as
 * a short code string.
 */
package com.valdanor.pinduoduo.arch.quickcall.hera;

import com.valdanor.pinduoduo.net_base.hera.model.ConnectProfile;

import java.net.Proxy;

import okhttp3.Call;
import okhttp3.Request;

public class ConnectProfileUtils {

    /**
     * ConnectProfile定义在base模块
     */
    public static ConnectProfile getConnectProfile(Call call) {
        // Null is returned for a null call or request, and when no tag of that class is attached.
        if (call != null) {
            Request request = call.request();
            if (request != null) {
                return request.tag(ConnectProfile.class);
            }
        }
        return null;
    }


    public static String getProxy(Proxy proxy) {
        // DIRECT maps to "0", HTTP to "1" and SOCKS to "2". A null proxy falls through to "3".
        if (proxy != null) {
            if (proxy.type() == Proxy.Type.DIRECT)
                return "0";
            if (proxy.type() == Proxy.Type.HTTP)
                return "1";
            if (proxy.type() == Proxy.Type.SOCKS)
                return "2";
        }
        return "3";
    }

    /**
     * ConnectProfile定义在base模块
     */
    public static ConnectProfile getConnectProfile(Request request) {
        // Same lookup as the Call overload, starting from a request.
        return request == null ? null : request.tag(ConnectProfile.class);
    }

}
