/*
 * Writes a heap dump directly in the calling process with Debug.dumpHprofData. An IOException is
 * logged and turned into a false result.
 */
package com.valdanor.basiccomponent.memorydump;

import android.os.Debug;

import com.valdanor.core.log.Logger;

import java.io.IOException;

class StandardDumper  implements Dumper {
    @Override
    public boolean dump(String path) {
        try {
            Debug.dumpHprofData(path);
            return true;
        } catch (IOException e) {
            Logger.i("MD.Standard", "dump hprof data fail.", e);
            return false;
        }
    }
}
