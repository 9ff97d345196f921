package com.valdanor.router;

import android.net.Uri;
import android.os.Bundle;

/**
 * The state of one route: the requested uri, the extras handed to the target and the start options.
 */
public class RouteRequest {
    private final Uri uri;
    private Bundle extras;
    private int flags;
    // Below 0 the target is started without waiting for a result.
    private int requestCode = -1;

    RouteRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    int getFlags() {
        return flags;
    }

    void addFlags(int flags) {
        this.flags |= flags;
    }

    int getRequestCode() {
        return requestCode;
    }

    void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
