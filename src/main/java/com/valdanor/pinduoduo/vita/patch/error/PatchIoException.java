/*
 * Checked exception that wraps an IOException as its cause and adds the affected file's path, its
 * size, an error code and an MD5 string, all as public fields.
 */
package com.valdanor.pinduoduo.vita.patch.error;

import java.io.IOException;

public class PatchIoException extends Exception {

    public String filePath;
    public long fileSize;
    public int errorCode;

    public String md5;

    public PatchIoException(IOException e, String filePath, long fileSize, int errorCode, String md5) {
        super(e);
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.errorCode = errorCode;
        this.md5 = md5;
    }

}
