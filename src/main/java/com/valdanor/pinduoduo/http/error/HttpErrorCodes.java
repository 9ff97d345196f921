package com.valdanor.pinduoduo.http.error;

import com.valdanor.pinduoduo.http.exception.HttpStatusException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Maps a failed fetch to one int code: the status of an HttpStatusException, 0 for no error, and a
 * negative code per kind of network failure.
 */
public class HttpErrorCodes {
    public static final int UNKNOWN_HOST = -1;
    public static final int SOCKET_TIMEOUT = -2;
    public static final int CONNECT_FAILED = -3;
    public static final int NO_ROUTE_TO_HOST = -5;
    public static final int SSL_HANDSHAKE = -6;
    public static final int SSL_PEER_UNVERIFIED = -7;
    public static final int SSL = -8;
    public static final int SOCKET = -9;
    public static final int PROTOCOL = -10;
    public static final int EOF = -11;
    public static final int INTERRUPTED_IO = -12;
    public static final int IO = -14;
    public static final int UNKNOWN = -100;

    public static int getErrorCode(Exception e) {
        if (e == null) {
            return 0;
        }
        if (e instanceof HttpStatusException) {
            return ((HttpStatusException) e).getErrorCode();
        }
        // Subclasses come before their superclasses.
        if (e instanceof UnknownHostException) {
            return UNKNOWN_HOST;
        } else if (e instanceof SocketTimeoutException) {
            return SOCKET_TIMEOUT;
        } else if (e instanceof ConnectException) {
            return CONNECT_FAILED;
        } else if (e instanceof NoRouteToHostException) {
            return NO_ROUTE_TO_HOST;
        } else if (e instanceof SSLHandshakeException) {
            return SSL_HANDSHAKE;
        } else if (e instanceof SSLPeerUnverifiedException) {
            return SSL_PEER_UNVERIFIED;
        } else if (e instanceof SSLException) {
            return SSL;
        } else if (e instanceof SocketException) {
            return SOCKET;
        } else if (e instanceof ProtocolException) {
            return PROTOCOL;
        } else if (e instanceof EOFException) {
            return EOF;
        } else if (e instanceof InterruptedIOException) {
            return INTERRUPTED_IO;
        } else if (e instanceof IOException) {
            return IO;
        }
        return UNKNOWN;
    }

    /**
     * Unwraps exceptions that only carry the real failure as their cause.
     */
    public static Exception normalizeException(Exception e) {
        Exception current = e;
        while ((current instanceof ExecutionException || current.getClass() == RuntimeException.class)
                && current.getCause() instanceof Exception && current.getCause() != current) {
            current = (Exception) current.getCause();
        }
        return current;
    }

    public static Exception toException(Throwable t) {
        if (t instanceof Exception) {
            return (Exception) t;
        }
        return t == null ? new Exception("unknown error") : new Exception(t);
    }

    /**
     * True when a failure shows the domain itself cannot be used (DNS or connect), so a retry
     * should go to an IP address.
     */
    public static boolean isDowngradeUseIp(List<Integer> errorCodes) {
        if (errorCodes == null) {
            return false;
        }
        for (Integer code : errorCodes) {
            if (code != null && (code == UNKNOWN_HOST || code == CONNECT_FAILED || code == NO_ROUTE_TO_HOST)) {
                return true;
            }
        }
        return false;
    }
}
