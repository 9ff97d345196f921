package com.valdanor.pinduoduo.apm.leak.cleanup;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

import java.io.File;

/**
 * Removes raw heap dumps left by a run that ended before packing them.
 */
public class LeakCleaner {
    private static final LeakCleaner INSTANCE = new LeakCleaner();

    public static LeakCleaner getInstance() {
        return INSTANCE;
    }

    public void clean() {
        File[] files = new File(ApmContext.getInstance().getPapmDirectory(), "leak" + File.separator + "dump").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            ApmLogger.info("Papm.Leak.Cleaner", "delete leftover dump: " + file.getName());
            FileUtils.deleteFile(file);
        }
    }
}
