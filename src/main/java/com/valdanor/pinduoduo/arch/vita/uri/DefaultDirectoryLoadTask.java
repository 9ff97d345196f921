/*
 * A Runnable that holds a component id, version, relative directory, file name, suffix and four
 * long values, timeA to timeD. When run, it passes them unchanged to
 * loadPathByDefaultDirectoryTask on its owner, so a lookup can be queued on an executor with all
 * its arguments fixed when the task is created.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

public final class DefaultDirectoryLoadTask implements Runnable {
    public final VitaUriLoaderImpl owner;
    public final String compId;
    public final String compVersion;
    public final String relativeDir;
    public final String fileName;
    public final String suffix;
    public final long timeA;
    public final long timeB;
    public final long timeC;
    public final long timeD;

    public DefaultDirectoryLoadTask(VitaUriLoaderImpl owner, String compId, String compVersion, String relativeDir, String fileName, String suffix, long timeA, long timeB, long timeC, long timeD) {
        this.owner = owner;
        this.compId = compId;
        this.compVersion = compVersion;
        this.relativeDir = relativeDir;
        this.fileName = fileName;
        this.suffix = suffix;
        this.timeA = timeA;
        this.timeB = timeB;
        this.timeC = timeC;
        this.timeD = timeD;
    }

    @Override
    public final void run() {
        // Runs on whichever thread executes the task. Nothing here catches exceptions thrown by
        // the owner's method.
        this.owner.loadPathByDefaultDirectoryTask(this.compId, this.compVersion, this.relativeDir, this.fileName, this.suffix, this.timeA, this.timeB, this.timeC, this.timeD);
    }
}
