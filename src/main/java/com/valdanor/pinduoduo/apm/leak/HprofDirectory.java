package com.valdanor.pinduoduo.apm.leak;

import com.valdanor.pinduoduo.apm.common.ApmContext;

import java.io.File;

/**
 * Where raw heap dumps are written before they are packed for upload.
 */
final class HprofDirectory {

    static File getDir() {
        return new File(ApmContext.getInstance().getPapmDirectory(), "leak" + File.separator + "dump");
    }

    static void prepare() {
        File dir = getDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
