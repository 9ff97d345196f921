/*
 * Wraps the platform default SocketFactory so that each socket it creates is followed by setting
 * the calling thread's TrafficStats tag. Each of the five createSocket overloads passes its
 * arguments straight to the delegate, then takes the tag from the static trafficTagEnabled switch.
 */
package com.valdanor.pinduoduo.http;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class TaggedSocketFactory extends SocketFactory {
    /**
     * The field is static and shared by all instances. When it is true the tag is the constant
     * 110; when it is false the tag is the current thread id cast to int, which keeps only its low
     * 32 bits.
     */
    public static boolean trafficTagEnabled = true;

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = delegate.createSocket();
        int socketTag = trafficTagEnabled ? 110 : (int) Thread.currentThread().getId();
        // The tag is set on the thread after the socket exists and is not reset before returning,
        // so it stays on the thread after this method returns.
        TrafficStats.setThreadStatsTag(socketTag);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(host, port);
        int socketTag = trafficTagEnabled ? 110 : (int) Thread.currentThread().getId();
        TrafficStats.setThreadStatsTag(socketTag);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(host, port, localAddress, localPort);
        int socketTag = trafficTagEnabled ? 110 : (int) Thread.currentThread().getId();
        TrafficStats.setThreadStatsTag(socketTag);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = delegate.createSocket(address, port);
        int socketTag = trafficTagEnabled ? 110 : (int) Thread.currentThread().getId();
        TrafficStats.setThreadStatsTag(socketTag);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        int socketTag = trafficTagEnabled ? 110 : (int) Thread.currentThread().getId();
        TrafficStats.setThreadStatsTag(socketTag);
        return socket;
    }

    SocketFactory delegate = SocketFactory.getDefault();
}
