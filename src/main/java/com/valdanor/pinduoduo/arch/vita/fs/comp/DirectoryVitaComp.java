/*
 * Adds directory, files directory, directory name and size queries.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import java.io.File;

public interface DirectoryVitaComp extends VitaComp {
    File getDir();

    File getFilesDir();

    String getDirName();

    long getCompSize();
}
