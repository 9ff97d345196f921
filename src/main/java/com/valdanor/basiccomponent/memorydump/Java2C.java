package com.valdanor.basiccomponent.memorydump;

/**
 * Native side of the fork dumpers and the hprof cropper, in the mdumper library.
 */
class Java2C {
    static native void init();

    /**
     * Suspends the VM and forks; 0 in the child, the child's pid in the parent, negative on
     * failure.
     */
    static native int suspendAndFork();

    static native void exitProcess();

    /**
     * Resumes the VM and waits for the child; true when it exited after a good dump.
     */
    static native boolean resumeAndWait(int pid);

    static native boolean resume();

    static native void nCropHprof(String sourcePath, String targetPath, boolean flag);
}
