package com.valdanor.pinduoduo.arch.vita.callback;

import java.util.List;

/**
 * Implementations copy each named file from srcDir into dstDir and return a boolean result.
 */
public interface IFileCopier {
    /**
     * copy src file under srcDir to dstDir
     */
    boolean copyFiles(List<String> files, String srcDir, String dstDir);
}
