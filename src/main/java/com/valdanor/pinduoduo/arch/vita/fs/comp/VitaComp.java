/*
 * Contract for a comp mapped to a directory: id, type and version, file access by relative path,
 * file listing, root directory, install time, and a release step tracked by isReleased.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * The interface of Comp. A comp maps a directory.
 */
public interface VitaComp {
    /**
     * These fixed version strings use the same dotted three-part form as getVersion.
     */
    String EMPTY_VERSION = "0.0.0";
    String MAX_VERSION = "999.999.999";

    String getType();

    String getCompId();

    String getVersion();

    String getSoVirtualVersion();

    boolean isMoved();

    File getFile(final String relativePath);

    File getFileWithoutMoved(final String relativePath);

    InputStream getInputStream(final String relativePath);

    byte[] getBytes(String relativePath);

    List<String> listFiles();

    boolean isUseNewDir();

    boolean isReleased();

    long getInstallTime();

    File getRootDir();

    void release();


    /**
     * Defaults to false, and implementations override it to turn this on.
     */
    default boolean isScanDebug() {
        return false;
    }
}
