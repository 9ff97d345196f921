package com.valdanor.basiccomponent.cdn;

import java.io.IOException;

/**
 * A CDN fetch failed while the device had no network; no other host is tried.
 */
public class CdnNetworkException extends IOException {
    public CdnNetworkException(Exception cause) {
        super("cdn fetch failed without network: " + cause, cause);
    }
}
