package com.valdanor.pinduoduo.sensitive_api.file;

import java.io.File;

/**
 * File operations that carry the caller's name, as the sensitive api calls do.
 */
public class FileUtils {

    /**
     * Returns whether the file was deleted; a null file counts as not deleted.
     */
    public static boolean delete(File file, String caller) {
        return file != null && file.delete();
    }
}
