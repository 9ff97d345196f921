package com.valdanor.pinduoduo.exec;

import com.valdanor.core.log.Logger2;

import java.io.IOException;

/**
 * Runs a shell command; the caller names itself for the log.
 */
public class ProcessExecutor {

    public static Process execCommand(String command, String caller) throws IOException {
        Logger2.info("ProcessExecutor", "exec by %s", caller);
        return Runtime.getRuntime().exec(command);
    }
}
