/*
 * Translates a network Throwable into a negative integer error code, and a TitanApiException into
 * the negated value of its TitanApiErrorCode. mapErrorCode tests exception types in a fixed order,
 * and the first matching branch wins. Some branches refine the code by message prefix. Branches
 * that go through resolveErrorCode recurse into the cause, so a wrapped, more specific exception
 * can supply the code. -40000 is returned only when no branch matches.
 */
package com.valdanor.pinduoduo.net_adapter.hera.error;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.exception.TitanHasNotInitException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceNotReadyException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceRemoteExeption;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.exception.ConnectionShutdownException;
import com.valdanor.pinduoduo.net_base.hera.exception.NetworkException;
import com.valdanor.pinduoduo.net_base.hera.exception.QuicConnectException;
import com.valdanor.pinduoduo.net_base.hera.exception.QuicHandshakeException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import okhttp3.internal.http2.StreamResetException;

public class NetErrorCode {
    /**
     * 将异常转为错误码
     *
     * @param th
     * @return
     */
    public static int getErrorCode(Throwable th) {
        return mapErrorCode(th);
    }

    /**
     * 将okhttp3中的错误响应翻译成标准错误码
     */

    private static int mapErrorCode(Throwable th) {
        if (th instanceof QuicConnectException) {
            return resolveErrorCode(th, -40402);
        }

        if (th instanceof QuicHandshakeException) {
            return resolveErrorCode(th, -40401);
        }

        //SocketTimeoutException 继承自 IOException，需在IOException之前判断
        if (th instanceof SocketTimeoutException) {
            SocketTimeoutException socketTimeoutException = (SocketTimeoutException) th;
            String message = SafeCollections.getMessage(socketTimeoutException);
            // A message starting with timeout returns at once without looking at the cause; any
            // other SocketTimeoutException still consults its cause.
            if (!TextUtils.isEmpty(message) && message.startsWith("timeout")) {
                return -40074;
            }

            return resolveErrorCode(th, -40055);
        }

        // RuntimeException is tested before every checked type below, so an unchecked wrapper gets
        // -40059 unless its cause maps to a known code. Example: a RuntimeException caused by an
        // UnknownHostException resolves to -40053; with a cause that maps to nothing it stays
        // -40059.
        if (th instanceof RuntimeException) {
            return resolveErrorCode(th, -40059);
        }

        if (th instanceof CertificateException) {
            return resolveErrorCode(th, -40060);
        }

        if (th instanceof ProtocolException) {
            return resolveErrorCode(th, -40051);
        }

        if (th instanceof UnknownHostException) {
            return -40053;
        }

        if (th instanceof SocketException) {
            if (th instanceof ConnectException) {
                return -40054;
            }

            //按异常信息细分
            String message = SafeCollections.getMessage(th);
            // NoRouteToHostException gets its own codes for two prefixes, so the No route to host
            // test further down is reached only by other SocketException types.
            if (th instanceof NoRouteToHostException) {
                if (!TextUtils.isEmpty(message) && message.startsWith("Host unreachable")) {
                    return -40075;
                }

                if (!TextUtils.isEmpty(message) && message.startsWith("No route to host")) {
                    return -40076;
                }
            }

            // Prefixes are tested in this order. A SocketException matching none of them leaves
            // this block and continues to the later checks, such as the IOException branch.
            if (!TextUtils.isEmpty(message) && message.startsWith("Broken pipe")) {
                return -40065;
            }

            if (!TextUtils.isEmpty(message) && message.startsWith("Software caused connection abort")) {
                return -40066;
            }

            if (!TextUtils.isEmpty(message) && message.startsWith("Connection reset")) {
                return -40067;
            }

            if (!TextUtils.isEmpty(message) && message.startsWith("Socket closed")) {
                return -40069;
            }

            if (!TextUtils.isEmpty(message) && message.startsWith("Connection timed out")) {
                return -40070;
            }

            if (!TextUtils.isEmpty(message) && message.startsWith("Socket is closed")) {
                return -40071;
            }

            if (!TextUtils.isEmpty(message) && message.startsWith("No route to host")) {
                return -40072;
            }

            if (!TextUtils.isEmpty(message) && message.startsWith("Network is unreachable")) {
                return -40073;
            }
        }

        // okhttp's HTTP/2 ConnectionShutdownException is a different class from the same-named
        // exception tested further down, and each gets its own code.
        if (th instanceof okhttp3.internal.http2.ConnectionShutdownException) {
            return resolveErrorCode(th, -40061);
        }


        // SSL subtypes map straight to fixed codes without consulting the cause; any other
        // SSLException gets -40064.
        if (th instanceof SSLException) {
            if (th instanceof SSLHandshakeException) {
                return -40056;
            }

            if (th instanceof SSLPeerUnverifiedException) {
                return -40062;
            }

            if (th instanceof SSLProtocolException) {
                return -40063;
            }


            return -40064;
        }

        if (th instanceof ConnectionShutdownException) {
            return resolveErrorCode(th, -40068);
        }

        // okhttp 3.12's HTTP/2 error codes have no INVALID_STREAM, UNSUPPORTED_VERSION,
        // STREAM_IN_USE or STREAM_ALREADY_CLOSED (-41702 to -41705).
        if (th instanceof StreamResetException) {
            // Only these two reset codes map here. Any other code falls through to the IOException
            // branch, since StreamResetException is an IOException.
            switch (((StreamResetException) th).errorCode) {
                case PROTOCOL_ERROR:
                    return -41701;
                case INTERNAL_ERROR:
                    return -41706;
            }
        }

        if (th instanceof NetworkException) {
            // A NetworkException already carries its code, which is returned unchanged.
            return ((NetworkException) th).getErrorCode();
        }

        //各种调用取消情况
        if (th instanceof IOException) {
            String message = SafeCollections.getMessage(th);
            // Cancellation is recognised only by a message starting with Canceled. Other
            // IOExceptions take -40057, or a more specific code from their cause.
            if (!TextUtils.isEmpty(message) && message.startsWith("Canceled")) {
                return -40501;
            }

            return resolveErrorCode(th, -40057);
        }

        // Errors and non-IO checked exceptions that match nothing end here; resolveErrorCode
        // treats this value as unknown and keeps its own default.
        return -40000;
    }

    /**
     * 错误分类进一步细分
     * (取cause错误分类后，并且，它的errorCode不能是未知错误码，否则，就用原先的errorCOde)
     */
    private static int resolveErrorCode(Throwable th, int preErrorCode) {
        // A null cause keeps preErrorCode. Otherwise the cause is mapped with the same rules,
        // which may recurse further, and its code replaces preErrorCode unless it is -40000.
        if (th.getCause() == null) {
            return preErrorCode;
        }

        int reErrorCode = mapErrorCode(th.getCause());
        return reErrorCode == -40000 ? preErrorCode : reErrorCode;
    }

    /**
     * 解析titan错误，并转成内部错误码（取负值）
     */
    public static int getTitanErrorCode(TitanApiException ex) {
        int code;
        if (ex instanceof InvalidParamException) {
            code = TitanApiErrorCode.TITAN_INVALID_REQ_PARAM.getValue();
        } else if (ex instanceof TitanServiceNotReadyException) {
            code = TitanApiErrorCode.TITAN_SERVICE_NOT_READY.getValue();
        } else if (ex instanceof TitanServiceRemoteExeption) {
            code = TitanApiErrorCode.TITAN_SERVICE_REMOTE_EXCEPTION.getValue();
        } else if (ex instanceof TitanHasNotInitException) {
            code = TitanApiErrorCode.TITAN_API_TITAN_HAS_NOT_INIT.getValue();
        } else {
            Logger2.e("NetErrorCode", "unrecongnized TitanApiException ex:%s", ex.getMessage());
            code = TitanApiErrorCode.TITAN_UNRECONGNIZED_EXCEPTION.getValue();
        }
        // Negates the enum value, so a value of n becomes -n.
        return -code;
    }
}
