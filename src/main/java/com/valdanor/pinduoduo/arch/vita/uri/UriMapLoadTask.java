/*
 * A Runnable that holds a resolved UriInfo, the requested scheme and path, and four long values,
 * timeA to timeD. When run, it passes them unchanged to loadPathByUriMapTask on its owner, so a
 * URI-map lookup can be queued with all its arguments fixed at creation.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;

public final class UriMapLoadTask implements Runnable {
    public final VitaUriLoaderImpl owner;
    public final UriInfo info;
    public final String scheme;
    public final String path;
    public final long timeA;
    public final long timeB;
    public final long timeC;
    public final long timeD;

    public UriMapLoadTask(VitaUriLoaderImpl owner, UriInfo info, String scheme, String path, long timeA, long timeB, long timeC, long timeD) {
        this.owner = owner;
        this.info = info;
        this.scheme = scheme;
        this.path = path;
        this.timeA = timeA;
        this.timeB = timeB;
        this.timeC = timeC;
        this.timeD = timeD;
    }

    @Override
    public final void run() {
        this.owner.loadPathByUriMapTask(this.info, this.scheme, this.path, this.timeA, this.timeB, this.timeC, this.timeD);
    }
}
