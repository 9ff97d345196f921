/*
 * Writes a heap dump from a forked child process while the parent blocks until the child is done.
 * The SDK check, suspend-and-fork and child path match the no-wait variant. The difference is that
 * the parent passes the child's pid to resumeAndWait and returns its result.
 */
package com.valdanor.basiccomponent.memorydump;

import android.os.Build;
import android.os.Debug;

import com.valdanor.core.log.Logger;

import java.io.IOException;

/**
 * 将dump的操作在子进程中完成，父进程等待子进程dump结束
 */
public class ForkWaitDumper implements Dumper {
    @Override
    public boolean dump(String hprofPath) {
        boolean result = false;
        // SDK levels outside LOLLIPOP to HprofDumper's maximum return false before any native
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT > HprofDumper.getMaxOsVersion()) {

            Logger.i("MD.ForkAndWait", "dump failed caused by version not supported!");
            return false;
        }

        try {
            Logger.i("MD.ForkAndWait", "before suspend and fork.");
            Java2C.init();
            int pid = Java2C.suspendAndFork();
            if (pid == 0) {
                try {
                    Debug.dumpHprofData(hprofPath);
                } finally {
                    // The child exits here whether or not the dump threw, so only the parent
                    // returns to the caller.
                    Java2C.exitProcess();
                }
            } else if (pid > 0) {
                // Blocks on the given child pid; a negative pid leaves result false.
                result = Java2C.resumeAndWait(pid);

                Logger.i("MD.ForkAndWait", "notify from pid " + pid);
            }
        } catch (IOException e) {
            Logger.e("MD.ForkAndWait", "dump failed caused by " + e.toString());
        }

        return result;
    }
}
