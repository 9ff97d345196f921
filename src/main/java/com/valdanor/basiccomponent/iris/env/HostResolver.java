package com.valdanor.basiccomponent.iris.env;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolves the hosts downloads connect to.
 */
public interface HostResolver {
    List<InetAddress> lookup(String hostname) throws UnknownHostException;
}
