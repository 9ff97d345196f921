package com.valdanor.pinduoduo.arch.vita.model;

import java.util.List;

public interface IVitaComponent {
    /**
     * get unique name
     * can't be null or empty
     *
     * @return string
     */
    String uniqueName();

    /**
     * get version
     * can't be null or empty
     *
     * @return string
     */
    String version();

    /**
     * get install dir name
     * can't be null or empty
     *
     * @return string
     */
    String dirName();

    /**
     * get file size
     *
     * @return long
     */
    long fileSize();

    /**
     * get build number
     *
     * @return string
     */
    String buildNumber();

    /**
     * return component type
     *
     * @return string
     */
    String type();

    /**
     * return the dir schemas of this component.
     */
    List<String> dirSchemas();

    /**
     * return the tag list of this component.
     *
     * @return list
     */
    List<String> tags();

    /**
     * return the backup type of this component
     */
    default int backupType() {
        // 0 is the value of ComponentData.BackupType.TYPE_INVALID, so an implementation that does
        // not override this reports no valid backup type.
        return 0;
    }


}
