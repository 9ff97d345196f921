/*
 * Writes a heap dump from a forked child process without making the caller wait for it. After an
 * SDK range check, the native bridge is initialized and the process is suspended and forked. The
 * child runs Debug.dumpHprofData and then exits, while the parent resumes at once and returns what
 * resume reports, not whether the file is complete.
 */
package com.valdanor.basiccomponent.memorydump;

import android.os.Build;
import android.os.Debug;

import com.valdanor.core.log.Logger;

import java.io.IOException;

/**
 * 将 dump 的操作在子进程中完成，父进程不等待。
 */
class ForkNoWaitDumper implements Dumper {

    @Override
    public boolean dump(String hprofPath) {
        boolean result = false;
        // Only SDK levels from LOLLIPOP up to the configurable bound in HprofDumper are accepted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT > HprofDumper.getMaxOsVersion()) {

            Logger.i("MD.ForkAndNotWait", "dump failed caused by version not supported!");
            return false;
        }

        try {
            Logger.i("MD.ForkAndNotWait", "before suspend and fork.");
            Java2C.init();
            int pid = Java2C.suspendAndFork();
            if (pid == 0) {
                try {
                    Debug.dumpHprofData(hprofPath);
                } finally {
                    // The finally makes the child leave through exitProcess even when the dump
                    // throws.
                    Java2C.exitProcess();
                }
            } else if (pid > 0) {
                // A negative pid skips both branches, so the result stays false.
                result = Java2C.resume();

                Logger.i("MD.ForkAndNotWait", "notify from pid " + pid);
            }
        } catch (IOException e) {
            Logger.e("MD.ForkAndNotWait", "dump failed caused by " + e.toString());
        }

        return result;
    }
}
