/*
 * Callbacks for the stages of a comp read: begin, local comp found, validation pass or fail, and
 * release. Each defaults to a no-op.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

public interface ComponentReadListener {

    default void onReadBegin(final String compId) {}

    default void onReadValidatePass(final String compId, final DirectoryVitaComp comp) {}

    default void onReadValidateFail(final String compId, final DirectoryVitaComp comp, final String err) {}

    default void onReadLocalCompExist(String compId, final String version, final boolean isBackup, final long readLockTime) {}

    default void onReadRelease(String compId, DirectoryVitaComp comp) {}
}
