/*
 * Declares the lease side of a component: which files were read, its age, directory layout facts,
 * listener registration and replacement of its md5 checker.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.util.List;

public interface ReleasableComp {
    String getMcmGroup();

    boolean isDirPrefixedByCompId();

    List<String> getReadFiles();

    long getTimeOfBirth();

    boolean usesNewDir();

    void setMd5Checker(Md5Checker md5Checker);

    void addListener(ComponentListener listener);

    void removeListener(ComponentListener listener);

    /**
     * Both callbacks default to doing nothing, so a listener implements only the event it needs.
     */
    interface ComponentListener {
        default void onRelease(DirectoryVitaComp component) {
        }

        default void onUnreleased(DirectoryVitaComp component) {
        }
    }
}
